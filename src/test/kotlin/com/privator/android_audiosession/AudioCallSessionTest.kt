/*
 * Drives the singleton call session under Robolectric, started with a last-connected strategy
 * whose default is the loudspeaker. The tests send wired headset broadcasts or route by hand, then
 * check the registry, the current device and the speakerphone flag. The same instance serves every
 * test, so the after step stops it and drops the logger to keep state from carrying over.
 */
package com.privator.android_audiosession

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.util.Log
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.LastConnectedDeviceRoutingStrategy
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_audiosession.utils.DefaultAudioOutputDeviceNameProvider
import com.privator.android_audiosession.utils.isGoogleGlass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AudioCallSessionTest {

    private val application = RuntimeEnvironment.getApplication()
    private val session = AudioCallSession.instance
    private val audioManager get() = application.getSystemService(AudioManager::class.java)!!

    @Before
    fun grantPermissions() {
        // Granted before each test so that start passes its permission check. One test denies
        // BLUETOOTH again to see the check throw.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS)
    }

    @After
    fun stopSession() {
        session.stop()
        session.logger = null
    }

    private fun start() = session.start(application, LastConnectedDeviceRoutingStrategy(application, AudioOutputDevice.LOUDSPEAKER()))

    private fun plugHeadset(state: Int) {
        // The state extra is 1 for plugged and 0 for unplugged, as the tests use it. Idling the
        // main looper runs the queued receiver before the assertions.
        application.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startListsTheLoudspeakerAndRoutesToTheDefault() {
        start()

        // No earpiece is expected, so this list relies on the earpiece check being false under the
        // test runner.
        assertEquals(listOf(AudioOutputDevice.LOUDSPEAKER()), session.audioOutputDeviceRegistry.items)
        assertEquals(AudioOutputDevice.LOUDSPEAKER(), session.currentAudioOutputDevice)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun startWithoutBluetoothPermissionThrowsTheManifestSnippet() {
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH)

        // The check runs before start makes a registry, so the registry read below is either the
        // one a previous stop emptied or the first, empty one.
        val error = runCatching { start() }.exceptionOrNull()

        assertTrue(error!!.message!!.contains("<uses-permission android:name=\"android.permission.BLUETOOTH\" />"))
        assertTrue(session.audioOutputDeviceRegistry.items.isEmpty())
    }

    @Test
    fun routeByHandSwitchesTheSpeakerphone() {
        start()

        session.route(AudioOutputDevice.EARPIECE())
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(AudioOutputDevice.EARPIECE(), session.currentAudioOutputDevice)

        session.route(AudioOutputDevice.LOUDSPEAKER())
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(AudioOutputDevice.LOUDSPEAKER(), session.currentAudioOutputDevice)
    }

    @Test
    fun wiredHeadsetIsListedFirstAndRoutedToUntilUnplugged() {
        start()

        plugHeadset(1)
        // Plugging lists the headset ahead of the loudspeaker, moves the call to it and turns the
        // speakerphone off.
        assertEquals(AudioOutputDevice.WIRED_HEADSET(), session.audioOutputDeviceRegistry.items.first())
        assertEquals(AudioOutputDevice.WIRED_HEADSET(), session.currentAudioOutputDevice)
        assertFalse(audioManager.isSpeakerphoneOn)

        // Unplugging removes the headset, and the call falls back to the loudspeaker.
        plugHeadset(0)
        assertEquals(listOf(AudioOutputDevice.LOUDSPEAKER()), session.audioOutputDeviceRegistry.items)
        assertEquals(AudioOutputDevice.LOUDSPEAKER(), session.currentAudioOutputDevice)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun headsetPluggedBeforeTheStartIsListedAtOnce() {
        // A sticky broadcast is handed to a receiver when it registers, so the session sees the
        // headset during start.
        @Suppress("DEPRECATION")
        application.sendStickyBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))

        start()

        assertEquals(AudioOutputDevice.WIRED_HEADSET(), session.currentAudioOutputDevice)
    }

    @Test
    fun nameProviderGivesTheStringsAndTheHeadsetsOwnName() {
        val provider = DefaultAudioOutputDeviceNameProvider(application)

        assertEquals("Speaker", provider.onStringRepresentationRequested(AudioOutputDevice.LOUDSPEAKER()))
        assertEquals("Earpiece", provider.onStringRepresentationRequested(AudioOutputDevice.EARPIECE()))
        assertEquals("Headphones", provider.onStringRepresentationRequested(AudioOutputDevice.WIRED_HEADSET()))
        assertEquals("None", provider.onStringRepresentationRequested(AudioOutputDevice.NONE()))
        // A Bluetooth device shows its own name instead of a fixed string.
        assertEquals("Jabra", provider.onStringRepresentationRequested(AudioOutputDevice.BLUETOOTH("00:11:22:33:44:55").apply { name = "Jabra" }))
    }

    @Test
    fun loggerReceivesTheLinesAtOrAboveItsPriority() {
        val lines = mutableListOf<Pair<Int, String>>()
        // Set before start so that start's own lines are caught. The INFO threshold must keep
        // lower priorities from reaching log.
        session.logger = object : AudioCallSessionLogger(Log.INFO) {
            override fun log(priority: Int, target: Int, tag: String?, message: String) {
                lines += priority to message
            }
        }

        start()

        assertTrue(lines.any { it.first == Log.INFO && it.second.startsWith("AudioOutputDeviceRegistry.sort") })
        assertTrue(lines.none { it.first < Log.INFO })
    }

    @Test
    fun afterStopBroadcastsChangeNothing() {
        start()
        plugHeadset(1)

        // Stop unbinds the updaters, so the later unplug and plug must leave the emptied registry
        // as it is.
        session.stop()
        plugHeadset(0)
        plugHeadset(1)

        assertTrue(session.audioOutputDeviceRegistry.items.isEmpty())
    }

    @Test
    fun googleGlassIsToldByItsDeviceName() {
        assertFalse(isGoogleGlass())
        // Changing Build.DEVICE through the shadow flips the result, so the check goes by the
        // device name.
        ShadowBuild.setDevice("glass_v3")
        assertTrue(isGoogleGlass())
    }
}
