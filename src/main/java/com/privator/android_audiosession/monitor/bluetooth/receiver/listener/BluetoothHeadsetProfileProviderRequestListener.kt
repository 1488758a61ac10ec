package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothHeadset

/**
 * Bluetooth headset profile provider request listener
 */
interface BluetoothHeadsetProfileProviderRequestListener {

    /**
     * Invoked when the headset is disconnected
     *
     * @param bluetoothHeadSet the [BluetoothHeadset]
     */
    fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    /**
     * Invoked when a [BluetoothHeadset] profile is available
     *
     * @param bluetoothHeadSet The [BluetoothHeadset] profile
     */
    fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    /**
     * Invoked when profile is unavailable
     */
    fun onBluetoothHeadsetProfileUnavailable()
}
