/*
 * Runs the session against a shadowed Bluetooth stack whose adapter is switched on and whose
 * headset profile proxy is a shadow with test-set connected devices. Headset, SCO, adapter-state
 * and battery broadcasts are sent by hand, each followed by idling the main looper. The tests
 * check which headsets the registry lists, their status and battery level, and where the call goes
 * after routing. Two shadows at the end change the profile's connect and the scanner's stopScan
 * for single tests.
 */
package com.privator.android_audiosession

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.ParcelUuid
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.router.LastConnectedDeviceRoutingStrategy
import com.privator.android_audiosession.session.AudioCallSession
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothHeadset
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothSessionTest {

    private val application = RuntimeEnvironment.getApplication()
    private val session = AudioCallSession.instance
    private val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
    private val headset: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    /**
     * Declared after the adapter, which getRemoteDevice needs at construction, so the property
     * order matters.
     */
    private val jabra = headsetDevice("00:11:22:33:44:55", "Jabra")

    @Before
    fun setUp() {
        shadowOf(application).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        // Hands this headset object out as the headset profile proxy, so its shadow's device list
        // is what a profile lookup sees.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
    }

    @After
    fun stopSession() {
        session.stop()
    }

    private fun headsetDevice(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    // The default NONE keeps the strategy from routing by itself.
    private fun start(defaultDevice: AudioOutputDevice = AudioOutputDevice.NONE()) =
        session.start(application, LastConnectedDeviceRoutingStrategy(application, defaultDevice))

    private fun listed(device: BluetoothDevice) =
        session.audioOutputDeviceRegistry.items.firstOrNull { it.identifier == device.address } as AudioOutputDevice.BLUETOOTH?

    private fun broadcast(intent: Intent) {
        application.sendBroadcast(intent)
        // Idling runs the receivers queued by the broadcast before the test reads the registry.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun headsetConnection(device: BluetoothDevice, state: Int) = broadcast(
        Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state)
    )

    @Test
    fun connectedHeadsetsAreListedWithTheirStatusUntilTheyLeave() {
        shadowOf(headset).addConnectedDevice(jabra)
        start()
        // A headset connected before start is listed by its name as CONNECTED and, being external,
        // first.
        assertEquals("Jabra", listed(jabra)!!.name)
        assertEquals(BluetoothConnectionStatus.CONNECTED, listed(jabra)!!.bluetoothConnectionStatus)
        assertEquals(jabra.address, session.audioOutputDeviceRegistry.items.first().identifier)

        val bose = headsetDevice("66:77:88:99:AA:BB", "Bose")
        shadowOf(headset).addConnectedDevice(bose)
        headsetConnection(bose, BluetoothProfile.STATE_CONNECTED)
        assertEquals(BluetoothConnectionStatus.CONNECTED, listed(bose)!!.bluetoothConnectionStatus)

        shadowOf(headset).removeDevice(bose)
        headsetConnection(bose, BluetoothProfile.STATE_DISCONNECTED)
        // Disconnection removes the headset from the list rather than only changing its status.
        assertEquals(null, listed(bose))

        // The adapter-off broadcast alone, without disabling the adapter, leaves only the
        // loudspeaker.
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertEquals(listOf(AudioOutputDevice.LOUDSPEAKER()), session.audioOutputDeviceRegistry.items)
    }

    private fun route(device: AudioOutputDevice) {
        session.route(device)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun scoConnected() = broadcast(
        Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING)
    )

    @Test
    fun threeConnectedHeadsetsAreAllListedWhileTheFirstIsRoutedTo() {
        val sony = headsetDevice("66:77:88:99:AA:BB", "Sony")
        val bose = headsetDevice("12:34:56:78:9A:BC", "Bose")
        listOf(jabra, sony, bose).forEach { shadowOf(headset).addConnectedDevice(it) }

        // Each headset after the first is routed to while the first routing is still in progress.
        start(AudioOutputDevice.LOUDSPEAKER())

        // Only listing is checked: all three must appear despite the overlapping routes.
        assertEquals(3, listOf(jabra, sony, bose).mapNotNull { listed(it) }.size)
    }

    @Test
    fun routingToAHeadsetStartsScoAndPlaysOnceScoIsConnected() {
        shadowOf(headset).addConnectedDevice(jabra)
        start()
        route(listed(jabra)!!)
        // With SCO not yet reported, the current device stays NONE, the default passed to the
        // strategy.
        assertEquals(AudioOutputDevice.NONE(), session.currentAudioOutputDevice)

        // Once SCO connects, the headset is marked as playing and becomes current.
        scoConnected()
        assertEquals(BluetoothConnectionStatus.PLAYING_AUDIO, listed(jabra)!!.bluetoothConnectionStatus)
        assertEquals(listed(jabra), session.currentAudioOutputDevice)
    }

    @Test
    fun whileScoIsOnTheActiveHeadsetTakesTheCallAtOnce() {
        val sony = headsetDevice("66:77:88:99:AA:BB", "Sony")
        shadowOf(headset).addConnectedDevice(jabra)
        shadowOf(headset).addConnectedDevice(sony)
        start()
        route(listed(jabra)!!)
        scoConnected()

        // The user makes Sony the phone's active headset, then picks it.
        headset.setActiveDevice(sony)
        // No second SCO broadcast follows, so the switch must take effect while SCO is already on.
        route(listed(sony)!!)

        assertEquals(listed(sony), session.currentAudioOutputDevice)
        assertEquals(BluetoothConnectionStatus.PLAYING_AUDIO, listed(sony)!!.bluetoothConnectionStatus)
    }

    @Test
    @Config(shadows = [OutOfRangeHeadsetShadow::class])
    fun aHeadsetThatCannotConnectLeavesTheCallOnTheHeadsetBeforeAndOthersStillRoute() {
        val bose = headsetDevice("12:34:56:78:9A:BC", "Bose")
        val sony = headsetDevice("66:77:88:99:AA:BB", "Sony")
        // Bose is bonded but not connected, and the shadow makes any connect attempt fail.
        shadowOf(adapter).setBondedDevices(setOf(jabra, bose, sony))
        shadowOf(headset).addConnectedDevice(jabra)
        shadowOf(headset).addConnectedDevice(sony)
        start()
        route(listed(jabra)!!)
        scoConnected()

        // Bose is routed through a fresh object because it is not listed; the failed connect keeps
        // Jabra current.
        route(AudioOutputDevice.BLUETOOTH(bose.address).apply { name = "Bose" })
        assertEquals(listed(jabra), session.currentAudioOutputDevice)

        // A later route to a connected headset still goes through.
        route(listed(sony)!!)
        assertEquals(listed(sony), session.currentAudioOutputDevice)
    }

    @Test
    @Config(shadows = [BluetoothOffLeScannerShadow::class])
    fun airpodsBatteryScanResumesAfterBluetoothWasSwitchedOffDuringIt() {
        val airpods = headsetDevice("AA:00:00:00:00:01", "AirPods Pro")
        shadowOf(headset).addConnectedDevice(airpods)
        start()
        // Connecting the AirPods started one scan, counted through the scanner's callbacks.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(1, scanner.scanCallbacks.size)

        // Switching off before the disconnect makes stopScan throw through the shadow below. The
        // count still drops to zero because the shadow removes the callback first.
        shadowOf(adapter).setEnabled(false)
        shadowOf(headset).removeDevice(airpods)
        headsetConnection(airpods, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(0, scanner.scanCallbacks.size)

        shadowOf(adapter).setEnabled(true)
        shadowOf(headset).addConnectedDevice(airpods)
        // A new connection with the adapter back on must start a fresh scan.
        headsetConnection(airpods, BluetoothProfile.STATE_CONNECTED)
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun routingToAnUnknownHeadsetFallsBackToTheDeviceBefore() {
        start()
        session.route(AudioOutputDevice.LOUDSPEAKER())
        val audioManager = application.getSystemService(AudioManager::class.java)!!
        // The speakerphone is switched off behind the session's back, so the assertion below
        // passes only if the fallback applies the route again.
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false

        // This address is neither connected nor bonded.
        route(AudioOutputDevice.BLUETOOTH("AA:BB:CC:DD:EE:FF").apply { name = "Ghost" })

        assertEquals(AudioOutputDevice.LOUDSPEAKER(), session.currentAudioOutputDevice)
        @Suppress("DEPRECATION")
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun nearbyPairedHeadsetThatAnswersIsListedAvailable() {
        val uuid = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb")
        val nearby = headsetDevice("12:34:56:78:9A:BC", "Nearby")
        // A bonded, unconnected device that advertises a service UUID.
        shadowOf(nearby).setUuids(arrayOf(ParcelUuid(uuid)))
        shadowOf(adapter).setBondedDevices(setOf(nearby))

        start()
        // Discovery waits seven seconds before it probes.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to twenty seconds, idling the main looper on each pass so that
        // results posted to it are handled.
        while (listed(nearby) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Found but not connected, the headset is listed as available.
        assertEquals(BluetoothConnectionStatus.AVAILABLE, listed(nearby)!!.bluetoothConnectionStatus)
    }

    @Test
    fun batteryLevelBroadcastSetsTheListedHeadsetsLevel() {
        shadowOf(headset).addConnectedDevice(jabra)
        start()

        broadcast(
            Intent(BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, jabra).putExtra(BluetoothDevice.EXTRA_BATTERY_LEVEL, 70)
        )

        // The level of 70 passes the receiver's non-negative check and lands on the listed
        // headset.
        assertEquals(70, listed(jabra)!!.batteryLevel)
    }

    @Test
    fun airpodsBeaconsGiveTheMeanOfTheBudsOrTheOneThatReports() {
        val airpods = headsetDevice("AA:00:00:00:00:01", "AirPods Pro")
        shadowOf(headset).addConnectedDevice(airpods)
        start()
        // The single scan callback started for the connected AirPods; the beacons below are fed
        // straight into it.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

        // Byte 6 holds one status nibble per bud, 15 for a bud that does not report.
        fun beacon(buds: Int): Int? {
            val data = ByteArray(27).also { it[0] = 7; it[1] = 25; it[6] = buds.toByte() }
            val record = ScanRecord.parseFromBytes(byteArrayOf(30, 0xFF.toByte(), 0x4C, 0x00) + data)
            // Delivered as a batch with the AirPods as the device, then the looper is idled before
            // the level is read.
            callback.onBatchScanResults(mutableListOf(ScanResult(airpods, 0, 0, 0, 0, 0, -50, 0, record, 0L)))
            shadowOf(Looper.getMainLooper()).idle()
            return listed(airpods)!!.batteryLevel
        }

        // 0x68 has nibbles 6 and 8 and is expected as 70, their mean in tens. 0x6F and 0xF3 each
        // have one reporting bud, giving 60 and 30, and 0xFF has none, giving 0.
        assertEquals(70, beacon(0x68))
        assertEquals(60, beacon(0x6F))
        assertEquals(30, beacon(0xF3))
        assertEquals(0, beacon(0xFF))
    }
}

/** A headset out of range: the profile refuses to connect it. */
@Implements(BluetoothHeadset::class)
class OutOfRangeHeadsetShadow : ShadowBluetoothHeadset() {
    /**
     * Every connect attempt reports false.
     */
    @Implementation
    override fun connect(device: BluetoothDevice) = false
}

/** As on a phone: switching Bluetooth off ends every scan, and stopping one then throws. */
@Implements(BluetoothLeScanner::class)
class BluetoothOffLeScannerShadow : ShadowBluetoothLeScanner() {
    @Implementation
    override fun stopScan(callback: ScanCallback) {
        // The callback is removed before the check, so the scan counts as stopped even when the
        // call then throws.
        super.stopScan(callback)
        // check throws IllegalStateException while the adapter reports disabled, as the comment
        // above says a phone does.
        check(BluetoothAdapter.getDefaultAdapter().isEnabled) { "BT Adapter is not turned ON" }
    }
}
