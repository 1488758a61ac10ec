package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Orders bluetooth devices by their last connection, newest first, from the times that
 * [recordConnection] keeps in the app's shared preferences; devices never seen connected come last.
 */
class LastConnectionBluetoothDeviceComparator(context: Context) : Comparator<BluetoothDevice> {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun compare(first: BluetoothDevice, second: BluetoothDevice): Int =
        preferences.getLong(second.address, 0L).compareTo(preferences.getLong(first.address, 0L))

    companion object {
        private const val PREFERENCES_NAME = "privator_audiosession_bluetooth_last_connections"

        /** Records now as the last connection of [device]. */
        fun recordConnection(context: Context, device: BluetoothDevice) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(device.address, System.currentTimeMillis()).apply()
        }
    }
}
