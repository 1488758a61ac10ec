package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

// Listener to access sco state updates
interface OnSCOAudioStateUpdateListener {
    /**
     * Fires only for a connecting-to-connected transition.
     */
    fun onScoAudioConnected()
    /**
     * Fires for any disconnected state.
     */
    fun onScoAudioDisconnected()
}
