package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Bluetooth device battery level changed listener
 */
interface OnBluetoothDeviceBatteryLevelChangedListener {
    /**
     * Called with the device and its newly reported battery level.
     */
    fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, batteryLevel: Int)
}
