/*
 * Splits headset profile broadcasts into three listener calls, connected, disconnected and became
 * active, each keyed on the device in the intent. One receiver, registered through the base
 * class's enable, listens for both actions.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener

/**
 * Tells [listener] of the headset profile's connections and disconnections, and of its active device.
 */
class BluetoothHeadsetConnectionReceiver(private val listener: OnBluetoothHeadsetConnectionListener) : BaseBluetoothBroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Any intent without a device extra is dropped here, for either action, before its state
        // is read.
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        when (intent.action) {
            // A missing state reads as disconnected. Connecting and disconnecting states match no
            // branch and call nothing.
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                BluetoothProfile.STATE_CONNECTED -> listener.onBluetoothDeviceConnected(device)
                BluetoothProfile.STATE_DISCONNECTED -> listener.onBluetoothDeviceDisconnected(device)
            }
            BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED -> listener.onBluetoothDeviceBecameActive(device)
        }
    }

    override fun getIntentFilter(): IntentFilter = IntentFilter().apply {
        addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        addAction(BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED)
    }
}
