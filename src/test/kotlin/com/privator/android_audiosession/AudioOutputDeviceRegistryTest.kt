/*
 * Checks the device registry on its own. JUnit makes a new instance per test, so each test gets a
 * fresh registry with an observer that turns every callback into a line in events. The assertions
 * check both the items that result and the exact order of those lines.
 */
package com.privator.android_audiosession

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistryObserver
import com.privator.android_audiosession.registry.ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioOutputDeviceRegistryTest {

    private val registry = AudioOutputDeviceRegistry()
    private val events = mutableListOf<String>()

    init {
        registry.addObserver(object : AudioOutputDeviceRegistryObserver {
            override fun onItemAdded(item: AudioOutputDevice) { events += "added ${item.name}" }
            override fun onItemUpdated(item: AudioOutputDevice) { events += "updated ${item.name}" }
            override fun onItemRemoved(item: AudioOutputDevice) { events += "removed ${item.name}" }
            // Records the new item together with the registry's current item at callback time,
            // which shows whether observers hear of a change before or after it is stored.
            override fun onCurrentItemChanged(item: AudioOutputDevice?) { events += "current ${item?.name} after ${registry.currentItem?.name}" }
        })
    }

    /**
     * Each address is built from the name, so two calls with the same name stand for the same
     * device, as the remove by address alone below shows.
     */
    private fun bluetooth(name: String?, status: BluetoothConnectionStatus = BluetoothConnectionStatus.CONNECTED, battery: Int? = null) =
        AudioOutputDevice.BLUETOOTH("address of $name").apply { this.name = name; bluetoothConnectionStatus = status; batteryLevel = battery }

    @Test
    fun addKeepsOneOfEachDeviceSortedExternalFirstThenByName() {
        registry.sortStrategy = ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy()
        listOf(AudioOutputDevice.EARPIECE(), AudioOutputDevice.LOUDSPEAKER(), bluetooth("Zed"), AudioOutputDevice.WIRED_HEADSET(), bluetooth("Ann"), AudioOutputDevice.LOUDSPEAKER())
            .forEach { registry.add(it) }

        // Six adds give five items and five added events, since the second loudspeaker is dropped
        // silently. Bluetooth devices come first by name, then the wired headset, the loudspeaker
        // and the earpiece.
        assertEquals(listOf("Ann", "Zed", "WIRED_HEADSET", "LOUDSPEAKER", "EARPIECE"), registry.items.map { it.name })
        assertEquals(5, events.count { it.startsWith("added") })
    }

    @Test
    fun withoutAStrategyDevicesSortByNameUnnamedFirst() {
        listOf(AudioOutputDevice.LOUDSPEAKER(), bluetooth(null), AudioOutputDevice.EARPIECE()).forEach { registry.add(it) }

        // Without a strategy, the order is by name alone, with the nameless device first.
        assertEquals(listOf(null, "EARPIECE", "LOUDSPEAKER"), registry.items.map { it.name })
    }

    @Test
    fun updateReplacesOnlyAChangedHeadsetAndKeepsItsBatteryLevel() {
        registry.add(bluetooth("Ann", battery = 50))

        // A status change is stored and returns true, yet the stored level of 50 survives the
        // incoming null level, as the final assertions check.
        assertTrue(registry.update(bluetooth("Ann", BluetoothConnectionStatus.ACTIVE)))
        // The same status with the same level is no change, so the call returns false and records
        // no event.
        assertFalse(registry.update(bluetooth("Ann", BluetoothConnectionStatus.ACTIVE, 50)))
        assertFalse(registry.update(AudioOutputDevice.LOUDSPEAKER()))
        // Adding a device already listed acts as an update: one item stays and a second updated
        // event is recorded.
        registry.add(bluetooth("Ann", BluetoothConnectionStatus.PLAYING_AUDIO))

        val stored = registry.items.single() as AudioOutputDevice.BLUETOOTH
        assertEquals(BluetoothConnectionStatus.PLAYING_AUDIO, stored.bluetoothConnectionStatus)
        assertEquals(50, stored.batteryLevel)
        assertEquals(listOf("added Ann", "updated Ann", "updated Ann"), events)
    }

    @Test
    fun removeAndCurrentItemTellTheObservers() {
        registry.add(bluetooth("Ann"))
        // The removal event carries a device whose name is null, as on the argument, not Ann as
        // stored.
        registry.remove(AudioOutputDevice.BLUETOOTH("address of Ann"))
        assertTrue(registry.items.isEmpty())

        registry.currentItem = AudioOutputDevice.LOUDSPEAKER()
        registry.currentItem = AudioOutputDevice.LOUDSPEAKER()
        registry.currentItem = null

        assertEquals(AudioOutputDevice.LOUDSPEAKER(), registry.currentItem)
        // The repeated loudspeaker and the null give no events and leave the loudspeaker current.
        // The one current event shows currentItem was still null while observers were told.
        assertEquals(listOf("added Ann", "removed null", "current LOUDSPEAKER after null"), events)
    }
}
