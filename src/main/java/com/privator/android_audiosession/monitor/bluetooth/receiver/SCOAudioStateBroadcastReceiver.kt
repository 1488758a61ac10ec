package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * Sco audio state broadcast receiver
 *
 * @param onSCOAudioStateUpdateListener a [OnSCOAudioStateUpdateListener] to track the sco audio state
 */
class SCOAudioStateBroadcastReceiver(private val onSCOAudioStateUpdateListener: OnSCOAudioStateUpdateListener) : BaseBluetoothBroadcastReceiver() {

    /**
     * Callback invoked when the sco audio state changes:
     *  [AudioManager.SCO_AUDIO_STATE_ERROR]
     *  [AudioManager.SCO_AUDIO_STATE_CONNECTED]
     *  [AudioManager.SCO_AUDIO_STATE_DISCONNECTED]
     *  [AudioManager.SCO_AUDIO_STATE_CONNECTING]
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     * @see [BroadcastReceiver.onReceive]
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The SCO state action is sticky, so registering delivers the last state at once; skipping
        // it keeps a stale state from being handled as a live change.
        if (isInitialStickyBroadcast) return

        val logger = AudioCallSession.instance.logger
        logger?.info(AudioCallSessionLogger.AUDIO, message = "SCOAudioStateBroadcastReceiver.onReceive | receiving broadcast...")
        // Missing extras default to disconnected, so an intent without a state reaches the
        // disconnected branch below.
        val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        val prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        logger?.info(AudioCallSessionLogger.AUDIO, message = "SCOAudioStateBroadcastReceiver.onReceive | state ${when (state) {
            AudioManager.SCO_AUDIO_STATE_ERROR -> "error"
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> "connected"
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> "disconnected"
            AudioManager.SCO_AUDIO_STATE_CONNECTING -> "connecting"
            else -> state
        }}...")
        // Connected counts only right after connecting; disconnected counts after any previous
        // state, even disconnected. Error and connecting trigger no callback.
        when {
            prevState == AudioManager.SCO_AUDIO_STATE_CONNECTING && state == AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                onSCOAudioStateUpdateListener.onScoAudioConnected()
                logger?.info(AudioCallSessionLogger.AUDIO, message = "SCOAudioStateBroadcastReceiver.onReceive | on sco audio connected...")
            }
            state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                onSCOAudioStateUpdateListener.onScoAudioDisconnected()
                logger?.info(AudioCallSessionLogger.AUDIO, message = "SCOAudioStateBroadcastReceiver.onReceive | on sco audio disconnected...")
            }
        }
    }

    /**
     * The intent filter of this broadcast receiver
     *
     * @return a [IntentFilter]
     * @see [AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED]
     */
    override fun getIntentFilter(): IntentFilter = IntentFilter().apply { addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) }

}
