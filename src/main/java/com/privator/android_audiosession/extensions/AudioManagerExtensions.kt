package com.privator.android_audiosession.extensions

import android.media.AudioManager

/**
 * Checks whether the [AudioManager] contains an earpiece audio device or not.
 *
 * @return [Boolean]
 */
internal fun AudioManager.hasEarpiece(): Boolean {
    return try {
        val getDevices = AudioManager::class.java.getMethod("getDevicesForStream", Int::class.javaPrimitiveType)
        val deviceEarpiece = AudioManager::class.java.getField("DEVICE_OUT_EARPIECE").getInt(null)
        // True when the voice call stream's device mask has the earpiece bit.
        deviceEarpiece and getDevices.invoke(this, AudioManager.STREAM_VOICE_CALL) as Int == deviceEarpiece
    } catch (error: Throwable) {
        // Reflection failure assumes an earpiece.
        true
    }
}
