/*
 * Callbacks that report Bluetooth device attachment by an optional name, and Bluetooth audio
 * starting or stopping.
 */
package com.privator.android_audiosession.bluetooth.listeners

internal interface BluetoothModuleListener {
    fun isBluetoothDeviceAttached(name: String?, attached: Boolean)
    fun hasStartedBluetoothAudio()
    fun hasStoppedBluetoothAudio()
}
