/*
 * Callbacks that receive a context, an event string and an integer state for Bluetooth device and
 * SCO audio updates.
 */
package com.privator.android_audiosession.bluetooth.listeners

import android.content.Context

internal interface BluetoothAudioDeviceStatusChangedListener {
    fun onBluetoothDeviceStatusChanged(context: Context, event: String, state: Int)
    fun onScoAudioStateUpdated(context: Context, event: String, state: Int)
}
