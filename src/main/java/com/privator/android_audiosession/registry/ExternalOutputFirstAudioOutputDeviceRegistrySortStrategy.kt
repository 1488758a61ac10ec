/*
 * Reorders audio output devices in place so that Bluetooth comes first, then wired headset,
 * loudspeaker and earpiece, with any other kind last. Devices with the same priority are ordered
 * by name.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * AudioOutputDeviceRegistrySortStrategy that sorts the [AudioOutputDevice] items by priority, where external devices have higher priority than internal ones.
 */
internal class ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy :
    AudioOutputDeviceRegistrySortStrategy {

    override fun sort(items: MutableList<AudioOutputDevice>) {

        AudioCallSession.instance.logger?.debug(
            AudioCallSessionLogger.AUDIO,
            message = "ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy.sort | sorting items $items..."
        )

        // Sorting by descending priority puts the highest number first; for example, a BLUETOOTH
        // (4) and an EARPIECE (1) come out as BLUETOOTH, then EARPIECE.
        val priorityStrategy = compareByDescending { item: AudioOutputDevice ->
            getPriority(item)
        }

        // Devices with equal priority, such as two of the same kind, fall back to ascending name
        // order.
        val comparator = priorityStrategy.thenBy { it.name }

        // sortWith is stable and changes the caller's list itself, so the registry's own list is
        // reordered.
        items.sortWith(comparator)
    }

    private fun getPriority(audioOutputDevice: AudioOutputDevice): Int = when (audioOutputDevice) {
        is AudioOutputDevice.BLUETOOTH -> 4
        is AudioOutputDevice.WIRED_HEADSET -> 3
        is AudioOutputDevice.LOUDSPEAKER -> 2
        is AudioOutputDevice.EARPIECE -> 1
        else -> 0
    }
}
