/*
 * Turns headset plug broadcasts into listener calls, where the integer state extra selects the
 * listener's plugged or unplugged method. An unplugged state carried by the initial sticky
 * broadcast is dropped, so registering with no headset attached makes no call.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

internal class WiredHeadsetReceiver(val listener: WiredHeadsetReceiverListener) : BroadcastReceiver() {

    companion object {
        const val STATE_UNPLUGGED = 0
        const val STATE_PLUGGED = 1
        const val PARAM_STATE = "state"
    }

    /**
     * A missing state extra reads as STATE_UNPLUGGED, and values other than 0 and 1 reach neither
     * branch, so only the receiving line is logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Get broadcast intent state value
        val state: Int = intent.getIntExtra(PARAM_STATE, STATE_UNPLUGGED)

        // In case be is the a broadcast due to the startup is notified with state disconnected, filter
        if (isInitialStickyBroadcast && state == STATE_UNPLUGGED) return

        // This is logged only after the sticky filter, so dropped broadcasts leave no trace.
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "WiredHeadsetReceiver.onReceive | receiving broadcast...")

        // otherwise notify headset state correctly
        when (state) {
            STATE_PLUGGED -> {
                listener.onWiredHeadsetPlugged()
                AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state plugged...")
            }

            STATE_UNPLUGGED -> {
                listener.onWiredHeadsetUnplugged()
                AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state unplugged...")
            }
        }
    }
}
