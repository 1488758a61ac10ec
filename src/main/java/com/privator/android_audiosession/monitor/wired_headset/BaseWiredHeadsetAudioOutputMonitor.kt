/*
 * Turns system headset-plug broadcasts into abstract plugged/unplugged callbacks for subclasses,
 * on top of the generic device monitor. A listener object relays each event from the
 * WiredHeadsetReceiver to this monitor. The receiver listens only while the monitor runs: start()
 * registers it after the base start, and stop() unregisters it after the base stop.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_common.observer.ObserverFactory
import java.util.concurrent.Executors

abstract class BaseWiredHeadsetAudioOutputMonitor<T : AudioOutputDevice>(
    private val applicationContext: Context
) : BaseAudioOutputDeviceMonitor<T>(
    observerCollection = ObserverFactory.createObserverCollection(WeakHandler(), Executors.newSingleThreadExecutor())
) {

    // instance of listener that monitor headset plugged/unplugged
    internal var wiredHeadsetReceiver = WiredHeadsetReceiver(object : WiredHeadsetReceiverListener {
        override fun onWiredHeadsetPlugged() {
            // The qualified this is needed because an unqualified call here would resolve to the
            // listener's own method and recurse forever.
            this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetPlugged()
        }

        override fun onWiredHeadsetUnplugged() {
            this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetUnplugged()
        }
    })

    /**
     * This method should be called when wired headset is detected as plugged
     *
     */
    abstract fun onWiredHeadsetPlugged()

    /**
     * This method should be called when wired headset is detected as unplugged
     */
    abstract fun onWiredHeadsetUnplugged()

    /**
     * @suppress
     */
    override fun start() {
        super.start()
        applicationContext.applicationContext?.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    /**
     * @suppress
     */
    override fun stop() {
        super.stop()
        // stop() must follow a matching start(), because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        applicationContext.applicationContext?.unregisterReceiver(wiredHeadsetReceiver)
    }
}
