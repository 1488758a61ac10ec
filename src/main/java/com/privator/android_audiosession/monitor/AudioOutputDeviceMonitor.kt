package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Watches one kind of [AudioOutputDevice] and tells its observers when one is attached or detached.
 */
interface AudioOutputDeviceMonitor<T : AudioOutputDevice> {

    val state: AudioOutputDeviceMonitorState

    fun start()

    fun stop()

    fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>)

    fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>)
}
