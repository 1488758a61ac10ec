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
        // Stream 0 is voice call; true when its device mask has the earpiece bit.
        deviceEarpiece and getDevices.invoke(this, 0) as Int == deviceEarpiece
    } catch (error: Throwable) {
        // Reflection failure assumes an earpiece.
        true
    }
}
