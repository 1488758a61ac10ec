/*
 * Keeps the battery levels of Bluetooth output devices in the registry current. Battery broadcasts
 * go straight into onBatteryLevelChanged, which rewrites the matching registry entry. Connect,
 * disconnect, profile-available and profile-disconnected callbacks maintain the airpods list, then
 * call enableAirpodsDiscoveryIfNeeded. That method runs a low-power BLE scan while the list is
 * non-empty and stops it once the list is empty. Scan results become a percentage that is posted
 * to the main looper and applied to the first listed airpods device.
 */
package com.privator.android_audiosession.registry

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.isAirpods
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothDeviceBatteryLevelReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.session.AudioCallSession

import java.util.Collections

/**
 * Acts as the listener for all three of its collaborators, which are constructed with this
 * instance, so their events land in the override methods below.
 */
internal class BluetoothDeviceBatteryLevelRegistryUpdater ( private val applicationContext: Context, private val audioOutputDeviceRegistry: AudioOutputDeviceRegistry) :
        OnBluetoothDeviceBatteryLevelChangedListener,
        OnBluetoothHeadsetConnectionListener,
        BluetoothHeadsetProfileProviderRequestListener {

    /**
     * Built with this class as its listener, so battery changes it reports flow into
     * onBatteryLevelChanged.
     */
    internal var batteryLevelReceiver: BluetoothDeviceBatteryLevelReceiver = BluetoothDeviceBatteryLevelReceiver(this)

    /**
     * Connected devices passing isAirpods, kept free of duplicates by the contains checks.
     * Emptiness of this list decides whether a scan runs.
     */
    private val airpods = mutableListOf<BluetoothDevice>()

    //10 seconds in nanoseconds
    private val RECENT_BEACONS_MAX_T_NS = 10000000000

    private val MODEL_AIRPODS_NORMAL = "airpods12"
    private val MODEL_AIRPODS_PRO = "airpodspro"

    /**
     * Non-null while a scan is running; startAirpodsBatteryDiscovery returns early when it is set,
     * so at most one scan runs at a time.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private var btScanner: BluetoothLeScanner? = null

    // Callback of the running scan, needed to stop it
    private var scanCallback: ScanCallback? = null

    /**
     * Scan callbacks hand their results here, so airpods is read and the registry is updated on
     * the main looper's thread.
     */
    private var mainHandler = WeakHandler(Looper.getMainLooper())

    internal var bluetoothHeadsetConnectionReceiver: BluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)

    private val bluetoothHeadsetProfileProvider: BluetoothHeadsetProfileProvider = BluetoothHeadsetProfileProvider(applicationContext, this)

    /**
     * The profile proxy request answers later through onBluetoothHeadsetProfileAvailable, which
     * seeds airpods with already-connected devices.
     */
    fun bind() {
        batteryLevelReceiver.enable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * Undoes bind in the same order, then ends any scan that is still running.
     */
    fun unbind() {
        batteryLevelReceiver.disable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()

        // stopAirpodsDiscovery requires API level 21. Below that, no scan can have been started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        stopAirpodsDiscovery()
    }

    /**
     * The registry entry is found by comparing its identifier with the device's MAC address, and
     * only BLUETOOTH entries qualify. Unknown devices and unchanged levels are ignored, so
     * repeated scan reports of the same value cause no registry update.
     */
    override fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, batteryLevel: Int) {
        val registryDevice = audioOutputDeviceRegistry.items.firstOrNull { it.identifier == bluetoothDevice.address } as? AudioOutputDevice.BLUETOOTH

        if (registryDevice == null) return
        if (registryDevice.batteryLevel == batteryLevel) return

        // A new BLUETOOTH instance is built that copies every other field and carries only the new
        // battery level.
        audioOutputDeviceRegistry.update(
                AudioOutputDevice.BLUETOOTH(registryDevice.identifier).apply {
                    this.address = registryDevice.address
                    this.name = registryDevice.name
                    this.batteryLevel = batteryLevel
                    this.bluetoothConnectionStatus = registryDevice.bluetoothConnectionStatus
                }
        )
    }

    /**
     * Called after every change to airpods, so the scan follows the list: it is stopped when the
     * list is empty and started otherwise, with a repeated start ignored.
     */
    private fun enableAirpodsDiscoveryIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        if (airpods.isEmpty()) stopAirpodsDiscovery()
        else startAirpodsBatteryDiscovery()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun startAirpodsBatteryDiscovery() {
        // Without fine location permission the scan is not attempted, and a debug message is
        // logged instead.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to start battery retrieve for airpods devices, please check location permission before...")
            return
        }

        try {
            val btAdapter = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

            //If already discovering, return
            if (btScanner != null) return

            btScanner = btAdapter.bluetoothLeScanner

            // The exception jumps to the outer catch, which only logs it.
            if (!btAdapter.isEnabled) throw Exception("BT Off")

            val filters: List<ScanFilter?> = getScanFilters()
            // A report delay of 1000 ms makes the scanner deliver batches through
            // onBatchScanResults rather than single results.
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(1000).build()

            btScanner!!.startScan(filters, settings, object : ScanCallback() {

                override fun onBatchScanResults(scanResults: MutableList<ScanResult>) {
                    // Each batched result is handled as an individual one, with -1 as a callback
                    // type that onScanResult ignores.
                    scanResults.forEach { onScanResult(-1, it) }
                    super.onBatchScanResults(scanResults)
                }

                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    try {
                        val manufacturerData = result.scanRecord?.getManufacturerSpecificData(76)
                                ?: return

                        // Only payloads of exactly 27 bytes, the same length the scan filter
                        // describes, are parsed.
                        if (manufacturerData.size != 27) return

                        // The payload becomes 54 uppercase hex characters, so indices 12 and 13
                        // are the two nibbles of the seventh byte.
                        val data = decodeHex(manufacturerData)

                        val flipped = isFlipped(data)

                        // Each status is a single hex digit, 0 to 15. When the data is flipped,
                        // the left and right positions swap.
                        val leftStatus = data[if (flipped) 12 else 13].toString().toInt(16)
                        val rightStatus = data[if (flipped) 13 else 12].toString().toInt(16)

                        // Worked examples: left 8 and right 9 give (17 / 2f) * 10 = 85. Left 15
                        // and right 7 give 70. Both at 15 give 0.
                        val battery = when {
                            (leftStatus != 15 && rightStatus != 15) -> (((leftStatus + rightStatus) / 2f) * 10).toInt()
                            // one earbud is not available
                            (leftStatus == 15 && rightStatus != 15) -> rightStatus * 10
                            (rightStatus == 15 && leftStatus != 15) -> leftStatus * 10
                            else -> 0
                        }


                        // The battery value is not tied to the scanned device. It is applied to
                        // whichever airpods entry is first in the list.
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                airpods.firstOrNull()?.let { onBatteryLevelChanged(it, battery) }
                            }
                        })
                    } catch (t: Throwable) {
                        // A parse error in one result is logged and skipped, and the scan keeps
                        // running.
                        AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to scan for airpods battery ${t.message}")
                    }

                }

            }.also { scanCallback = it })


        } catch (t: Throwable) {
            AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to scan for airpods battery ${t.message}")
        }
    }

    /**
     * Returns a single filter with the manufacturer ID used by onScanResult.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getScanFilters(): List<ScanFilter> {
        // Match for Manufacturer Data
        val manufacturerId = 76 /* Apple, Inc. */
        // The mask is zero everywhere except the first two bytes, so only those two bytes must
        // match.
        val manufacturerData = ByteArray(27)
        val manufacturerDataMask = ByteArray(27)
        manufacturerData[0] = 7 // Proximity PDU Type
        manufacturerData[1] = 25 // Proximity PDU Length
        manufacturerDataMask[0] = 255.toByte()
        manufacturerDataMask[1] = 255.toByte()
        val builder = ScanFilter.Builder()
        builder.setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask)
        return Collections.singletonList(builder.build())
    }


    /**
     * Every byte becomes two uppercase hex characters, including negative bytes, so the output is
     * always twice the input length.
     */
    internal fun decodeHex(bytes: ByteArray): String {
        val hex = StringBuilder()
        for (byte in bytes)
            hex.append(String.format("%02X", byte))
        return hex.toString()
    }

    /**
     * Reads the hex digit at index 10, the high nibble of the sixth byte. When its 0x02 bit is
     * clear, the data counts as flipped. For example, '5' gives 5 and 2 = 0, which means flipped.
     */
    internal fun isFlipped(hex: String): Boolean {
        return Integer.parseInt("" + hex[10], 16) and 0x02 == 0
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun stopAirpodsDiscovery() {
        try {
            // A scanner without a stored callback cannot be stopped, so stopScan is only attempted
            // when one exists.
            val callback = scanCallback
            // A scanner that fails to stop (Bluetooth already off) must not keep its fields set.
            if (callback != null) runCatching { btScanner?.stopScan(callback) }

            // Clearing both fields lets a later startAirpodsBatteryDiscovery begin a fresh scan.
            btScanner = null
            scanCallback = null
        } catch (t: Throwable) {}
    }

    /**
     * Non-airpods devices still trigger the re-check, which leaves the scan state unchanged.
     */
    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        if (bluetoothDevice.isAirpods() && !airpods.contains(bluetoothDevice)) airpods.add(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        // Removing the last airpods device empties the list, so the following call stops the scan.
        if (bluetoothDevice.isAirpods() && airpods.contains(bluetoothDevice)) airpods.remove(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {}

    /**
     * Already-connected headset devices are merged into airpods without duplicates before the scan
     * state is re-evaluated.
     */
    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadSet.connectedDevices
                .filter { it.isAirpods() && !airpods.contains(it) }
                .forEach { airpods.add(it) }

        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothHeadsetProfileUnavailable() {}

    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // Losing the profile proxy drops every tracked airpods device, which ends any running
        // scan.
        airpods.clear()
        enableAirpodsDiscoveryIfNeeded()
    }
}
