/*
 * Maps adapter state broadcasts to two listener calls, one for STATE_ON and one for STATE_OFF,
 * once registered through the base class's enable.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener

/**
 * Tells [listener] when the bluetooth adapter has been turned on or off.
 */
class BluetoothHardwareStateReceiver(private val listener: OnBluetoothHardwareStateListener) : BaseBluetoothBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing state reads as ERROR. Like the turning on and turning off states, it matches
        // no branch and calls nothing.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothHardwareTurnedOn()
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothHardwareTurnedOff()
        }
    }

    override fun getIntentFilter(): IntentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
}
