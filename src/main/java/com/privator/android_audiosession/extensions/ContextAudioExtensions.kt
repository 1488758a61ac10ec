/*
 * Stops audio session work when the app lacks any of the Bluetooth, Bluetooth admin or
 * audio-settings permissions, logging a short error through the shared session logger and then
 * throwing with the manifest entries to declare.
 */
package com.privator.android_audiosession.extensions

import android.content.Context
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.extensions.hasPermission

/**
 * Check audio permissions.
 *
 * @throws RuntimeException if a required permission is missing
 */
internal fun Context.checkAudioPermissions() {
    // All three permissions must be granted; one missing permission is enough to fail.
    if (!hasPermission(android.Manifest.permission.BLUETOOTH) ||
        !hasPermission(android.Manifest.permission.BLUETOOTH_ADMIN) ||
        !hasPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
    ) {
        // The manifest snippet goes only into the exception text, not the log line.
        val message =
            "Following permission must be added in order to let audio session scan bluetooth devices and modify audio settings:\n" +
                    " *      <uses-feature\n" +
                    " *          android:name=\"android.hardware.bluetooth\"\n" +
                    " *          android:required=\"false\" />\n" +
                    " *\n" +
                    " *      <uses-permission android:name=\"android.permission.BLUETOOTH\" />\n" +
                    " *      <uses-permission android:name=\"android.permission.BLUETOOTH_ADMIN\" />\n" +
                    " *      <uses-permission android:name=\"android.permission.MODIFY_AUDIO_SETTINGS\" />"

        // The logger is nullable, so when it is unset nothing is logged and only the exception
        // reports the failure.
        AudioCallSession.instance.logger?.error(AudioCallSessionLogger.AUDIO, message = "Missing audio permission for AudioSession class")
        throw RuntimeException(message)
    }
}
