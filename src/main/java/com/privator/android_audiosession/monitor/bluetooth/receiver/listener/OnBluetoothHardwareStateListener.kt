package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

/**
 * Bluetooth hardware state listener
 */
interface OnBluetoothHardwareStateListener {

    /**
     * Callback invoked when bluetooth hardware state is turned on
     */
    fun onBluetoothHardwareTurnedOn()

    /**
     * Callback invoked when bluetooth hardware state is turned off
     */
    fun onBluetoothHardwareTurnedOff()
}
