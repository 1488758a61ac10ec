package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver

/**
 * Base class to update the [AudioOutputDeviceRegistry] when an [AudioOutputDevice] is attached or detached by the [AudioOutputDeviceMonitor].
 * @property audioOutputDeviceMonitor The [AudioOutputDeviceMonitor] to be observed.
 * @property audioOutputDeviceRegistry The [AudioOutputDeviceRegistry] to be updated.
 */
open class AudioOutputDeviceMonitorRegistryUpdater<T : AudioOutputDevice>(
    protected val audioOutputDeviceMonitor: AudioOutputDeviceMonitor<T>,
    protected val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : AudioOutputDeviceMonitorObserver<T> {

    /**
     * Bind this updater to the [AudioOutputDeviceMonitor].
     */
    fun bind() {
        // Registers this updater with the monitor so attach and detach callbacks reach the
        // registry; pair each call with unbind.
        audioOutputDeviceMonitor.addObserver(this)
    }

    /**
     * Unbind this updater from the [AudioOutputDeviceMonitor].
     */
    fun unbind() {
        audioOutputDeviceMonitor.removeObserver(this)
    }

    override fun onAudioOutputDeviceAttached(device: T) {
        // The registry deduplicates by identifier, so re-attaching a known device updates it or is
        // ignored.
        audioOutputDeviceRegistry.add(device)
    }

    override fun onAudioOutputDeviceDetached(device: T) {
        // Matching is by identifier, so a different instance with the same identifier removes the
        // stored entry.
        audioOutputDeviceRegistry.remove(device)
    }
}
