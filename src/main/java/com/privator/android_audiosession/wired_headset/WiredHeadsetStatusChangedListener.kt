/*
 * The callback gets true when a wired headset is reported plugged in and false otherwise.
 */
package com.privator.android_audiosession.wired_headset

internal interface WiredHeadsetStatusChangedListener {
    fun onWiredHeadsetStatusChange(hasWiredSet: Boolean)
}
