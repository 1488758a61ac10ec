package com.privator.android_audiosession.extensions

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import java.util.UUID

/**
 * The device's alias, else its name (the alias is public from API 30; older platforms give the name).
 */
fun BluetoothDevice.getAliasOrName(): String? = runCatching { alias }.getOrNull() ?: name

/**
 * @see getAliasOrName
 */
val BluetoothDevice.aliasOrName: String?
    @JvmName("aliasOrName") get() = getAliasOrName()

/**
 * Whether this device is a pair of AirPods, judged by its name.
 */
fun BluetoothDevice.isAirpods(): Boolean = getAliasOrName()?.contains("airpods", ignoreCase = true) == true

/**
 * This device as an [AudioOutputDevice.BLUETOOTH] with [status]: its address is its identifier.
 */
fun BluetoothDevice.toAudioOutputDevice(status: BluetoothConnectionStatus): AudioOutputDevice.BLUETOOTH =
    AudioOutputDevice.BLUETOOTH(address).also {
        it.name = getAliasOrName()
        it.bluetoothConnectionStatus = status
    }

/**
 * Probes the device by opening an RFCOMM socket to [uuid] and closing it again.
 *
 * @return true when the socket connected
 */
fun BluetoothDevice.canConnect(context: Context, uuid: UUID): Boolean = runCatching {
    // A running discovery slows a connection down.
    runCatching { (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.cancelDiscovery() }
    createRfcommSocketToServiceRecord(uuid).use { it.connect() }
    true
}.getOrDefault(false)

/**
 * The status of [device] on this headset profile: PLAYING_AUDIO where its audio is connected, ACTIVE where
 * it is the active device, CONNECTED where it is connected, else AVAILABLE.
 */
fun BluetoothHeadset.getBluetoothConnectionStatus(device: BluetoothDevice): BluetoothConnectionStatus = when {
    isAudioConnected(device) -> BluetoothConnectionStatus.PLAYING_AUDIO
    canGetActiveDevice() && getActiveDevice() == device -> BluetoothConnectionStatus.ACTIVE
    getConnectionState(device) == BluetoothProfile.STATE_CONNECTED -> BluetoothConnectionStatus.CONNECTED
    else -> BluetoothConnectionStatus.AVAILABLE
}

/**
 * The devices of this headset profile that are disconnected.
 */
fun BluetoothHeadset.getDisconnectedBluetoothDevices(): List<BluetoothDevice> =
    getDevicesMatchingConnectionStates(intArrayOf(BluetoothProfile.STATE_DISCONNECTED))

/**
 * The bonded devices that are not connected on this headset profile, each with its service UUIDs.
 */
fun BluetoothHeadset.getDisconnectedBluetoothDeviceUUIDsMap(context: Context): Map<BluetoothDevice, List<UUID>> {
    val bondedDevices = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bondedDevices ?: emptySet()
    return (bondedDevices - connectedDevices.toSet()).associateWith { device -> device.uuids?.map { it.uuid } ?: emptyList() }
}

// The headset's active-device and connect calls are hidden from the public SDK: they are reached by name.

/**
 * Whether the platform lets the headset's active device be read.
 */
fun BluetoothHeadset.canGetActiveDevice(): Boolean = runCatching { javaClass.getMethod("getActiveDevice") }.isSuccess

/**
 * The headset's active device, null where there is none or the platform hides it.
 */
fun BluetoothHeadset.getActiveDevice(): BluetoothDevice? =
    runCatching { javaClass.getMethod("getActiveDevice").invoke(this) as? BluetoothDevice }.getOrNull()

/**
 * Makes [device] the headset's active device; false where that failed or the platform refuses it.
 */
fun BluetoothHeadset.setActiveDevice(device: BluetoothDevice): Boolean =
    runCatching { javaClass.getMethod("setActiveDevice", BluetoothDevice::class.java).invoke(this, device) as Boolean }.getOrDefault(false)

/**
 * Connects [device] on the headset profile; false where that failed or the platform refuses it.
 */
fun BluetoothHeadset.connectBluetoothDevice(device: BluetoothDevice): Boolean =
    runCatching { javaClass.getMethod("connect", BluetoothDevice::class.java).invoke(this, device) as Boolean }.getOrDefault(false)
