/*
 * Turns battery level broadcasts into listener calls: once registered through the base class's
 * enable with the filter below, each intent that names a device and carries a level of zero or
 * more becomes one onBatteryLevelChanged call.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener

/**
 * Tells [listener] of the battery levels that bluetooth devices report; an unknown level (negative) is
 * not passed on.
 */
class BluetoothDeviceBatteryLevelReceiver(private val listener: OnBluetoothDeviceBatteryLevelChangedListener) : BaseBluetoothBroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // A missing level reads as -1, so the check below drops it just like a reported unknown
        // level.
        val batteryLevel = intent.getIntExtra(BluetoothDevice.EXTRA_BATTERY_LEVEL, -1)
        if (batteryLevel >= 0) listener.onBatteryLevelChanged(device, batteryLevel)
    }

    override fun getIntentFilter(): IntentFilter = IntentFilter(BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED)
}
