// Stand-in for com.privator.android_common (the maker's other library, not served here): the logger that
// an app extends (through AudioCallSessionLogger) to receive the library's log lines.
package com.privator.android_common.logging

import android.util.Log

/**
 * Passes a line on to [log] only where its level ([Log.DEBUG], [Log.INFO], [Log.WARN], [Log.ERROR]) is at
 * least [priority] and, for a line written for a target, that target's bit is set in [target]. A line
 * written with a tag has no target and is passed on by its level alone, with target 0.
 */
abstract class PriorityLogger(val priority: Int) {

    /** The bits of the targets whose lines this logger receives. */
    open val target: Int = 0

    fun debug(target: Int, message: String) = write(Log.DEBUG, target, message)

    fun debug(tag: String, message: String) {
        if (Log.DEBUG >= priority) log(Log.DEBUG, 0, tag, message)
    }

    fun info(target: Int, message: String) = write(Log.INFO, target, message)

    fun warn(target: Int, message: String) = write(Log.WARN, target, message)

    fun error(target: Int, message: String) = write(Log.ERROR, target, message)

    private fun write(level: Int, lineTarget: Int, message: String) {
        if (level < priority || lineTarget and target == 0) return
        log(level, lineTarget, null, message)
    }

    /** Receives each line that passes: its level, its target, its tag (null for a target's line) and text. */
    abstract fun log(priority: Int, target: Int, tag: String?, message: String)
}
