package com.privator.android_audiosession.utils

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Definition of an AudioOutputDeviceNameProvider in order to create the correct string representation of each device
 *
 * @see AudioOutputDeviceNameProvider
 */
interface AudioOutputDeviceNameProvider {

    /**
     * Generate a string from an AudioOutputDevice
     *
     * @return String to use as string representation of the particular device
     */
    fun onStringRepresentationRequested(audioOutputDevice: AudioOutputDevice): String
}
