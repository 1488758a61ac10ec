/*
 * Tracks whether a wired headset is plugged in and reports each change to observers as an attach
 * or detach of one shared WIRED_HEADSET device. The base class's plug callbacks only set a flag,
 * and the flag's setter does the fan-out to observers. Observers added while a headset is present
 * get an attach at once. A restart repeats that attach for every observer, so none of them misses
 * the current state.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * AudioOutputDeviceMonitor implementation. It handles the notification of events of wired headset.
 *
 */
public open class WiredHeadsetAudioOutputMonitor internal constructor(
    applicationContext: Context
) : BaseWiredHeadsetAudioOutputMonitor<AudioOutputDevice.WIRED_HEADSET>(applicationContext) {

    // instance of wired headset to notify as attached/unattached
    private val wiredHeadsetAudioOutputDevice = AudioOutputDevice.WIRED_HEADSET()

    // variable to collect if wired headset is available or not
    internal var isWiredHeadsetAvailable = false
        set(value) {
            field = value
            // Every assignment notifies, even when the value is unchanged, so two plug events in a
            // row produce two attach calls.
            observerCollection.forEach { when (isWiredHeadsetAvailable) {
                true -> it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice)
                false -> it.onAudioOutputDeviceDetached(wiredHeadsetAudioOutputDevice)
            } }
        }

    /**
     * @suppress
     */
    override fun onWiredHeadsetPlugged() {
        isWiredHeadsetAvailable = true
    }

    /**
     * @suppress
     */
    override fun onWiredHeadsetUnplugged() {
        isWiredHeadsetAvailable = false
    }

    /**
     * @suppress
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.WIRED_HEADSET>) {
        super.addObserver(observer)
        if (isWiredHeadsetAvailable) {
            AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "WiredHeadsetAudioOutputMonitor.addObserver | notifying wired headset attached for observer $observer...")
            // Only the attach is sent to a late observer, because an absent headset needs no
            // event; this call passes a new WIRED_HEADSET instance rather than the shared field.
            observer.onAudioOutputDeviceAttached(AudioOutputDevice.WIRED_HEADSET())
        }
    }

    /**
     * @suppress
     */
    override fun start() {
        super.start()
        // The flag keeps its last value across stop(), since the receiver is unregistered then. If
        // it was true, observers are told again here, but only when super.start() left the state
        // RUNNING.
        if (isWiredHeadsetAvailable && state == AudioOutputDeviceMonitorState.RUNNING) observerCollection.forEach {
            AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $it...")
            it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice)
        }
    }
}
