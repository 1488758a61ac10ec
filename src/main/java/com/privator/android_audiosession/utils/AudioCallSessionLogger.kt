/*
 * Abstract base for audio-session loggers: it inherits priority handling from PriorityLogger and
 * adds the AUDIO bit to the parent's target.
 */
package com.privator.android_audiosession.utils

import android.annotation.SuppressLint
import com.privator.android_common.logging.PriorityLogger
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Basic logger for AudioCallSession logs
 *
 * @param priority default priority is 0
 *
 * @see PriorityLogger
 */
abstract class AudioCallSessionLogger(priority: Int = 0) : PriorityLogger(priority) {

    /**
     * OR keeps the parent's target bits and sets AUDIO on top.
     */
    @SuppressLint("WrongConstant")
    override val target: Int = super.target or AUDIO

    companion object {
        /**
         * Bit 1, value 2.
         */
        const val AUDIO = 1 shl 1

        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget {

        }
    }
}
