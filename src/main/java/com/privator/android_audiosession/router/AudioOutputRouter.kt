/*
 * A router for audio output devices that must be torn down through dispose.
 */
package com.privator.android_audiosession.router

import com.privator.android_audiosession.model.AudioOutputDevice

internal interface AudioOutputRouter<T : AudioOutputDevice> : Router<T> {

    fun dispose()
}
