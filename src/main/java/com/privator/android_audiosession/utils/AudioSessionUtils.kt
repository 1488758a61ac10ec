package com.privator.android_audiosession.utils

import android.os.Build

/**
 * Utility function to be able to recognize google glass device
 *
 * @return `true` if the running device is a Google Glass, `false` otherwise.
 */
fun isGoogleGlass(): Boolean {
    // Only this exact device codename counts; any other device gives false.
    return Build.DEVICE == "glass_v3"
}
