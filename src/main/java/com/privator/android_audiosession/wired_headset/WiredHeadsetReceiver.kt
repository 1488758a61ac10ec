/*
 * The receiver turns an intent's integer state extra into a plugged-or-unplugged boolean and
 * passes it to the wired-headset listener held in its mutable property.
 */
package com.privator.android_audiosession.wired_headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class WiredHeadsetReceiver(var audioDeviceStatusChangedListener: WiredHeadsetStatusChangedListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = intent.getIntExtra(PARAM_STATE, STATE_UNPLUGGED)
        // The sticky broadcast delivered on registration reports nothing new when unplugged
        if (isInitialStickyBroadcast && state == STATE_UNPLUGGED) {
            return
        }
        // Any state other than 1, including an unknown value, is reported as unplugged.
        audioDeviceStatusChangedListener.onWiredHeadsetStatusChange(state == STATE_PLUGGED)
    }

    companion object {
        const val STATE_UNPLUGGED = 0
        const val STATE_PLUGGED = 1
        const val PARAM_STATE = "state"
    }
}
