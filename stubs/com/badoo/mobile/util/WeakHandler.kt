// Stand-in for com.badoo.mobile.util.WeakHandler (android-weak-handler), which no registry here serves:
// the members this library calls, posting onto an android.os.Handler.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler {

    private val handler: Handler

    /** A handler on the calling thread's looper. */
    @Suppress("DEPRECATION")
    constructor() {
        handler = Handler()
    }

    constructor(looper: Looper) {
        handler = Handler(looper)
    }

    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean = handler.postDelayed(runnable, delayMillis)

    fun removeCallbacksAndMessages(token: Any?) = handler.removeCallbacksAndMessages(token)
}
