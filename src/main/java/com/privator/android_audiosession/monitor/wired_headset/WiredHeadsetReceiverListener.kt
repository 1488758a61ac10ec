package com.privator.android_audiosession.monitor.wired_headset

/**
 * Called from the receiver's onReceive, on the main thread unless registered with a handler.
 */
internal interface WiredHeadsetReceiverListener {

    /**
     * This method is called when wired headset is plugged
     */
    fun onWiredHeadsetPlugged()

    /**
     * This method is called when wired headset is unplugged
     */
    fun onWiredHeadsetUnplugged()
}
