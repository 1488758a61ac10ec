/*
 * Tests how LastConnectedDeviceRoutingStrategy picks a route when a device is added or removed.
 * Each test builds a strategy with a default device, can record choices through
 * onAudioOutputDeviceChanged, and then checks what the add and remove calls return for a given
 * current device and list of available devices.
 */
package com.privator.android_audiosession

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.router.LastConnectedDeviceRoutingStrategy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LastConnectedDeviceRoutingStrategyTest {

    private val speaker = AudioOutputDevice.LOUDSPEAKER()
    private val earpiece = AudioOutputDevice.EARPIECE()
    private val wired = AudioOutputDevice.WIRED_HEADSET()

    /**
     * A new strategy on the Robolectric application, so no recorded choice carries over between
     * cases.
     */
    private fun strategy(defaultDevice: AudioOutputDevice) = LastConnectedDeviceRoutingStrategy(RuntimeEnvironment.getApplication(), defaultDevice)

    /**
     * The name is set to the address, so the two headsets ("A", "B") differ by address, name and
     * connection status.
     */
    private fun bluetooth(address: String, status: BluetoothConnectionStatus) =
        AudioOutputDevice.BLUETOOTH(address).apply { name = address; bluetoothConnectionStatus = status }

    @Test
    fun firstDeviceIsOneOfTheDefaultsTypeElseTheAddedOneUnrecorded() {
        // With no current device, the list entry of the default's type (earpiece) wins over the
        // added speaker.
        assertEquals(earpiece, strategy(earpiece).onAudioOutputDeviceAdded(speaker, null, listOf(speaker, earpiece)))

        val fallback = strategy(earpiece)
        assertEquals(speaker, fallback.onAudioOutputDeviceAdded(speaker, null, listOf(speaker)))
        // The fallback is not recorded, so the next device is still judged against the default.
        assertEquals(earpiece, fallback.onAudioOutputDeviceAdded(earpiece, speaker, listOf(speaker, earpiece)))
    }

    @Test
    fun addedHeadsetsAreChosenWhenConnectedUnlessTheUserChoseNone() {
        val strategy = strategy(speaker)
        // This records speaker as chosen, with the flag false, before any device is added.
        strategy.onAudioOutputDeviceChanged(speaker, false, listOf(speaker))

        assertEquals(wired, strategy.onAudioOutputDeviceAdded(wired, speaker, listOf(wired, speaker)))
        val available = bluetooth("A", BluetoothConnectionStatus.AVAILABLE)
        // A Bluetooth device that is only AVAILABLE gives null, while a CONNECTED one (next step)
        // is taken.
        assertEquals(null, strategy.onAudioOutputDeviceAdded(available, wired, listOf(available, wired, speaker)))
        val connected = bluetooth("B", BluetoothConnectionStatus.CONNECTED)
        assertEquals(connected, strategy.onAudioOutputDeviceAdded(connected, wired, listOf(connected, wired, speaker)))

        // Once NONE is recorded with the flag true, adding the wired headset returns NONE instead
        // of the headset.
        strategy.onAudioOutputDeviceChanged(AudioOutputDevice.NONE(), true, listOf(connected, wired, speaker))
        assertEquals(AudioOutputDevice.NONE(), strategy.onAudioOutputDeviceAdded(wired, AudioOutputDevice.NONE(), listOf(wired, speaker)))
    }

    @Test
    fun removalPrefersAnotherHeadsetWhileOneIsInUseElseTheNewestAvailable() {
        val strategy = strategy(speaker)
        val headset = bluetooth("A", BluetoothConnectionStatus.CONNECTED)
        // This records three choices in order headset, speaker, wired, so wired is the newest.
        listOf(headset, speaker, wired).forEach { strategy.onAudioOutputDeviceChanged(it, false, emptyList()) }

        assertEquals(headset, strategy.onAudioOutputDeviceRemoved(wired, wired, listOf(headset, speaker)))
        val unrecorded = bluetooth("B", BluetoothConnectionStatus.CONNECTED)
        // "B" was never recorded, yet as a connected headset it is chosen over the recorded
        // speaker.
        assertEquals(unrecorded, strategy.onAudioOutputDeviceRemoved(wired, wired, listOf(speaker, unrecorded)))
        // When the speaker is removed, the newest recorded device that is still available (wired)
        // wins over the older headset.
        assertEquals(wired, strategy.onAudioOutputDeviceRemoved(speaker, speaker, listOf(wired, headset)))
        assertEquals(AudioOutputDevice.NONE(), strategy.onAudioOutputDeviceRemoved(wired, wired, emptyList()))
    }
}
