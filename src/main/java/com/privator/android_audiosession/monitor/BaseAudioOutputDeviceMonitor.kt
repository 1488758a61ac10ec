package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.ObserverCollection

/**
 * Base audio output device monitor.
 *
 * @property state AudioOutputDeviceMonitorState
 * @property observerCollection [ObserverCollection]<[AudioOutputDeviceMonitorObserver]<T>>
 */
abstract class BaseAudioOutputDeviceMonitor<T : AudioOutputDevice>(
    internal var observerCollection: ObserverCollection<AudioOutputDeviceMonitorObserver<T>>
) : AudioOutputDeviceMonitor<T>,
    AudioOutputDeviceMonitorObserver<T> {

    /**
     * Current state of the monitor
     */
    override var state: AudioOutputDeviceMonitorState = AudioOutputDeviceMonitorState.STOPPED

    /**
     * Updates monitor state to [AudioOutputDeviceMonitorState.RUNNING] and starts it
     *
     */
    override fun start() {
        // This only changes the state that gates forwarding; nothing is notified or replayed here.
        state = AudioOutputDeviceMonitorState.RUNNING
    }

    /**
     * Updates monitor state to [AudioOutputDeviceMonitorState.STOPPED] and stops it
     *
     */
    override fun stop() {
        state = AudioOutputDeviceMonitorState.STOPPED
    }

    /**
     * Add [AudioOutputDeviceMonitorObserver]<T>
     *
     * @param observer
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        // Observers can be added whatever the state; they only receive events once the monitor is
        // RUNNING.
        observerCollection.add(observer)
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.addObserver | adding monitor observer $observer...")
    }

    /**
     * Remove [AudioOutputDeviceMonitorObserver]<T>
     *
     * @param observer
     */
    override fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        observerCollection.remove(observer)
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.removeObserver | removing monitor observer $observer...")
    }

    /**
     * Notify observers when an audio output device has been attached.
     *
     * @param device the device that has been attached.
     */
    override fun onAudioOutputDeviceAttached(device: T) {
        // Attach events that arrive while the monitor is STOPPED are dropped, not queued, so
        // observers learn nothing of devices attached before start(). Only STOPPED is checked; any
        // other state forwards the event.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name}...")
        // Each observer in the collection receives the same device instance.
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceAttached(device)
        }
    }

    /**
     * Notify observers when an audio output device has been detached.
     *
     * @param device the device that has been detached.
     */
    override fun onAudioOutputDeviceDetached(device: T) {
        // Detach events are also dropped while STOPPED, so a device detached between stop() and
        // start() is never reported as removed to observers.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name}...")
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceDetached(device)
        }
    }
}
