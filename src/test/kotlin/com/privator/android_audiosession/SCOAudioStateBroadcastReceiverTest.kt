/*
 * Tests which SCO audio state broadcasts SCOAudioStateBroadcastReceiver turns into listener calls.
 * The listener appends "connected" or "disconnected" to events. Broadcasts are either passed
 * straight to onReceive or sent through the application while the receiver is enabled.
 */
package com.privator.android_audiosession

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SCOAudioStateBroadcastReceiverTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * Listener calls in arrival order; the assertions compare the whole sequence.
     */
    private val events = mutableListOf<String>()
    private val receiver = SCOAudioStateBroadcastReceiver(object : OnSCOAudioStateUpdateListener {
        override fun onScoAudioConnected() { events += "connected" }
        override fun onScoAudioDisconnected() { events += "disconnected" }
    })

    /**
     * An SCO update intent that carries both the new state and the state it came from.
     */
    private fun scoState(state: Int, previousState: Int) = Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state).putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, previousState)

    @Test
    fun connectedCountsOnlyRightAfterConnectingAndEveryDisconnectedCounts() {
        // Pairs are (state, previous state). Only CONNECTED after CONNECTING and DISCONNECTED
        // (here after DISCONNECTED) count; CONNECTED after DISCONNECTED, CONNECTING and ERROR add
        // nothing.
        listOf(
            AudioManager.SCO_AUDIO_STATE_CONNECTED to AudioManager.SCO_AUDIO_STATE_CONNECTING,
            AudioManager.SCO_AUDIO_STATE_CONNECTED to AudioManager.SCO_AUDIO_STATE_DISCONNECTED,
            AudioManager.SCO_AUDIO_STATE_CONNECTING to AudioManager.SCO_AUDIO_STATE_DISCONNECTED,
            AudioManager.SCO_AUDIO_STATE_ERROR to AudioManager.SCO_AUDIO_STATE_CONNECTED,
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED to AudioManager.SCO_AUDIO_STATE_DISCONNECTED
        ).forEach { (state, previousState) -> receiver.onReceive(application, scoState(state, previousState)) }

        assertEquals(listOf("connected", "disconnected"), events)
    }

    @Test
    fun theStickyStateGivenOnEnableIsIgnored() {
        // This sticky DISCONNECTED is sent before enable, so registering delivers it at once, and
        // the receiver must not report it.
        @Suppress("DEPRECATION")
        application.sendStickyBroadcast(scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        receiver.enable(application)
        application.sendBroadcast(scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING))
        // Runs the queued broadcasts on the main looper before disable unregisters the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        receiver.disable(application)

        assertEquals(listOf("connected"), events)
    }
}
