package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Told by an [AudioOutputDeviceMonitor] of the devices it attaches and detaches.
 */
interface AudioOutputDeviceMonitorObserver<T : AudioOutputDevice> {

    fun onAudioOutputDeviceAttached(device: T)

    fun onAudioOutputDeviceDetached(device: T)
}
