package com.privator.android_audiosession.model

/**
 * An audio output of the phone. Two devices are equal when they are of one kind with one identifier, so a
 * fresh instance stands for the device it names.
 *
 * @property identifier fixed for the built-in kinds; a headset's bluetooth address
 * @property name fixed for the built-in kinds; a headset's alias or name, null when it has none
 */
sealed class AudioOutputDevice(val identifier: String) {

    abstract val name: String?

    class LOUDSPEAKER : AudioOutputDevice("LOUDSPEAKER") {
        override val name: String = "LOUDSPEAKER"
    }

    class EARPIECE : AudioOutputDevice("EARPIECE") {
        override val name: String = "EARPIECE"
    }

    class WIRED_HEADSET : AudioOutputDevice("WIRED_HEADSET") {
        override val name: String = "WIRED_HEADSET"
    }

    class NONE : AudioOutputDevice("NONE") {
        override val name: String = "NONE"
    }

    class BLUETOOTH(identifier: String) : AudioOutputDevice(identifier) {
        var address: String = identifier
        override var name: String? = null
        var batteryLevel: Int? = null
        var bluetoothConnectionStatus: BluetoothConnectionStatus = BluetoothConnectionStatus.AVAILABLE

        /** Whether [other] shows this headset otherwise: its name, address, battery level or status. */
        fun hasChanged(other: BLUETOOTH): Boolean =
            name != other.name || address != other.address || batteryLevel != other.batteryLevel ||
                bluetoothConnectionStatus != other.bluetoothConnectionStatus

        enum class BluetoothConnectionStatus {
            AVAILABLE, CONNECTING, CONNECTED, ACTIVATING, ACTIVE, CONNECTING_AUDIO, PLAYING_AUDIO, DEACTIVATING, DISCONNECTED, FAILED;

            /** True while the headset is connected on the headset profile or carries the call audio. */
            fun isConnectedOrPlaying(): Boolean =
                this in setOf(CONNECTED, ACTIVATING, ACTIVE, CONNECTING_AUDIO, PLAYING_AUDIO, DEACTIVATING)
        }

        override fun toString(): String = "BLUETOOTH($identifier, $name, $bluetoothConnectionStatus, battery $batteryLevel)"
    }

    override fun equals(other: Any?): Boolean =
        other is AudioOutputDevice && other::class == this::class && other.identifier == identifier

    override fun hashCode(): Int = 31 * this::class.hashCode() + identifier.hashCode()

    override fun toString(): String = identifier
}

fun AudioOutputDevice.isBluetooth(): Boolean = this is AudioOutputDevice.BLUETOOTH

fun AudioOutputDevice.isWiredHeadset(): Boolean = this is AudioOutputDevice.WIRED_HEADSET
