/*
 * Decides where audio should go. Each hook receives the devices now available and returns the
 * device to route to, or null to leave routing unchanged.
 */
package com.privator.android_audiosession.router

import com.privator.android_audiosession.model.AudioOutputDevice

interface RoutingStrategy {

    val defaultAudioOutputDevice: AudioOutputDevice

    fun onAudioOutputDeviceAdded(
        addedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    fun onAudioOutputDeviceRemoved(
        removedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    fun onAudioOutputDeviceChanged(
        currentAudioOutputDevice: AudioOutputDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?
}
