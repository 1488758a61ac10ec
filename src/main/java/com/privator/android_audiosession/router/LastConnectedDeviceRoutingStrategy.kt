package com.privator.android_audiosession.router

import android.content.Context

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.isBluetooth
import com.privator.android_audiosession.model.isWiredHeadset
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * A routing strategy that selects the latest connected device as audio output.
 *
 * We maintain a history of devices that were connected to keep track of the
 * latest one connected.
 */
class LastConnectedDeviceRoutingStrategy(
    private val applicationContext: Context,
    override val defaultAudioOutputDevice: AudioOutputDevice
) : RoutingStrategy {

    /// we maintain a history of devices that were connected to keep track of the latest one connected
    private val deviceHistory: MutableList<AudioOutputDevice> = mutableListOf()
    private var isUserChanged = false
    private var currentAudioOutputDevice: AudioOutputDevice? = null

    override fun onAudioOutputDeviceAdded(
        addedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {

        /// The following is a set of rules to ensure that a NONE device selected
        /// by the user or set as default is not changed programmatically.

        val isNoneUserSelected = isUserChanged && currentAudioOutputDevice is AudioOutputDevice.NONE
        // NONE is kept only while it is the sole history entry and the default is NONE too; once
        // another device is recorded, this no longer holds.
        val isNoneDefaultAndCurrentDevice =
            deviceHistory.size == 1 && deviceHistory.first() is AudioOutputDevice.NONE && defaultAudioOutputDevice is AudioOutputDevice.NONE
        // returned when no target device is found, but never added to the history
        var fallbackDevice: AudioOutputDevice? = null
        /// if NONE was selected by the user or is the default and current device, we keep it as the output
        val newDevice = if (isNoneUserSelected || isNoneDefaultAndCurrentDevice) {
            AudioOutputDevice.NONE()
        } else
        /// if a wired headset or a connected bluetooth device is added we select it
            if (addedAudioOutputDevice.isWiredHeadset()) addedAudioOutputDevice
            else if (addedAudioOutputDevice.isBluetooth() && (addedAudioOutputDevice as? AudioOutputDevice.BLUETOOTH)?.bluetoothConnectionStatus?.isConnectedOrPlaying() == true) addedAudioOutputDevice
            else {
                /// if the history is empty or contains only NONE while the default device is not NONE,
                /// we select an available device of the default device's type, otherwise the added device as fallback.
                var suggestedDevice: AudioOutputDevice? = null

                // The default-type lookup runs only before any real device is in the history: the
                // history is empty, or holds just NONE while the default is not NONE. In every
                // other case both values stay null and this method returns null.
                if (deviceHistory.isEmpty() || ((deviceHistory.size == 1 && deviceHistory.first() is AudioOutputDevice.NONE) && defaultAudioOutputDevice !is AudioOutputDevice.NONE)) {
                    /// we check there is a device available with the same type as the default one.
                    val defaultDevice = availableOutputDevices.find {
                        // Matches by class, not equality, so any BLUETOOTH device satisfies a
                        // BLUETOOTH default.
                        it::class == defaultAudioOutputDevice::class
                    }

                    if (defaultDevice != null) suggestedDevice = defaultDevice
                    else fallbackDevice = addedAudioOutputDevice
                }
                suggestedDevice
            }

        // Only newDevice is recorded, and only when it differs from the newest entry, so the
        // history never holds the same device twice in a row.
        newDevice?.takeIf { deviceHistory.lastOrNull() != it }?.let(deviceHistory::add)

        AudioCallSession.instance.logger?.debug(
            AudioCallSessionLogger.AUDIO,
            message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceAdded | added device: ${addedAudioOutputDevice.name}, target device: ${newDevice?.name ?: fallbackDevice?.name ?: newDevice?.identifier ?: fallbackDevice?.identifier}"
        )

        return newDevice ?: fallbackDevice
    }

    override fun onAudioOutputDeviceRemoved(
        removedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {

        /// if a privacy device is removed while a privacy device is in use,
        /// another available privacy device is preferred.
        /// Privacy device are: Bluetooth and Wired Headset
        val wasRemovedADeviceWithPrivacy =
            removedAudioOutputDevice.isPrivacyDevice() && currentAudioOutputDevice.isPrivacyDevice()

        val suggestedDevice =
            if (wasRemovedADeviceWithPrivacy)
                // Searches newest first, so the most recently recorded bluetooth or wired headset
                // that is still available and is not the removed one wins.
                deviceHistory.reversed().find {
                    (it != removedAudioOutputDevice && availableOutputDevices.contains(it)) && (it.isBluetooth() || it.isWiredHeadset())
                } ?: availableOutputDevices.firstOrNull { element -> (element != removedAudioOutputDevice && availableOutputDevices.contains(element)) && (element.isBluetooth() || element.isWiredHeadset()) }
            else null

        // This chain never yields null: when nothing is available it ends with NONE.
        val newDevice = suggestedDevice ?: deviceHistory.reversed().firstOrNull {
            it != removedAudioOutputDevice && availableOutputDevices.contains(it)
        } ?: availableOutputDevices.firstOrNull() ?: AudioOutputDevice.NONE()

        AudioCallSession.instance.logger?.debug(
            AudioCallSessionLogger.AUDIO,
            message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceRemoved | removed device: ${removedAudioOutputDevice.name}, target device: ${suggestedDevice?.name}"
        )

        return newDevice
    }

    /**
     * A null receiver is neither type, so it returns false.
     */
    private fun AudioOutputDevice?.isPrivacyDevice() =
        this is AudioOutputDevice.WIRED_HEADSET || this is AudioOutputDevice.BLUETOOTH

    override fun onAudioOutputDeviceChanged(
        currentAudioOutputDevice: AudioOutputDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {
        this.currentAudioOutputDevice = currentAudioOutputDevice
        // Read by the next onAudioOutputDeviceAdded call to keep a NONE the user chose.
        this.isUserChanged = isUserChanged
        // if the same device is selected, we do not add it to the history
        currentAudioOutputDevice?.takeIf { deviceHistory.lastOrNull() != it }?.let(deviceHistory::add)
        // Always null: a change only updates the history and stored state.
        return null
    }
}
