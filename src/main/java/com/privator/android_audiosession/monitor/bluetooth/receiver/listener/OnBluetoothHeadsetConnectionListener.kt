package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Bluetooth Headset Connection Listener
 */
interface OnBluetoothHeadsetConnectionListener {

    /**
     * Callback invoked when a bluetooth device is connected
     *
     * @param bluetoothDevice The [BluetoothDevice] connected
     */
    fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice)

    /**
     * Callback invoked when a bluetooth device became the the default headset. (this happens in case there were multiple devices connected and the current becomes the default because selected by the user)
     *
     * @param bluetoothDevice The [BluetoothDevice] that becomes default
     */
    fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice)

    /**
     * Callback invoked when a bluetooth device is disconnected
     *
     * @param bluetoothDevice The [BluetoothDevice] disconnected
     */
    fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice)
}
