/*
 * Turns each AudioOutputDevice variant into a display string: speaker, earpiece, wired headset and
 * none read localized strings from the application context's resources, while Bluetooth uses the
 * device's own name. A missing resource or name gives an empty string, and each lookup is logged
 * through the shared AudioCallSession logger before returning.
 */
package com.privator.android_audiosession.utils

import android.content.Context
import com.privator.android_audiosession.R
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Default Audio Output Name provider strings
 */
class DefaultAudioOutputDeviceNameProvider(val applicationContext: Context) : AudioOutputDeviceNameProvider {

    override fun onStringRepresentationRequested(audioOutputDevice: AudioOutputDevice): String {
        val str = when (audioOutputDevice) {
            is AudioOutputDevice.LOUDSPEAKER -> {
                applicationContext.resources?.getString(R.string.privator_audio_device_type_speaker)
            }
            is AudioOutputDevice.EARPIECE -> {
                applicationContext.resources?.getString(R.string.privator_audio_device_type_earpiece)
            }
            is AudioOutputDevice.WIRED_HEADSET -> {
                applicationContext.resources?.getString(R.string.privator_audio_device_type_wired_headphones)
            }
            is AudioOutputDevice.BLUETOOTH -> {
                // A Bluetooth device without a name yields an empty string rather than a generic
                // label.
                audioOutputDevice.name ?: ""
            }
            is AudioOutputDevice.NONE -> {
                applicationContext.resources?.getString(R.string.privator_audio_device_type_none)
            }
        } ?: ""
        // Skipped silently when the session logger is null.
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "DefaultAudioOutputDeviceNameProvider.onStringRepresentationRequested | request string representation for device $audioOutputDevice -> $str...")
        return str
    }
}
