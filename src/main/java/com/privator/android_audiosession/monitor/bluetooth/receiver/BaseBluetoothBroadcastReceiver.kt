package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * A receiver that registers itself, for the broadcasts of its [getIntentFilter], on the context it is
 * enabled on.
 */
abstract class BaseBluetoothBroadcastReceiver : BroadcastReceiver() {

    abstract fun getIntentFilter(): IntentFilter

    fun enable(context: Context) {
        context.registerReceiver(this, getIntentFilter())
    }

    fun disable(context: Context) {
        context.unregisterReceiver(this)
    }
}
