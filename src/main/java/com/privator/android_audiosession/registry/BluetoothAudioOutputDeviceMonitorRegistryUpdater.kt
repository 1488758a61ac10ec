package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVE
import com.privator.android_audiosession.model.AudioOutputDevice.NONE
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAudioOutputMonitor
import com.privator.android_audiosession.router.RoutingStrategy

/**
 * Extension of [AudioOutputDeviceMonitorRegistryUpdater] for Bluetooth audio output devices.
 * @property audioOutputDeviceMonitor The [BluetoothAudioOutputMonitor] to be observed.
 * @property audioOutputDeviceRegistry The [AudioOutputDeviceRegistry] to be updated.
 */
class BluetoothAudioOutputDeviceMonitorRegistryUpdater(
    audioOutputDeviceMonitor: BluetoothAudioOutputMonitor,
    audioOutputDeviceRegistry: AudioOutputDeviceRegistry,
    private val routingStrategy: RoutingStrategy
) : AudioOutputDeviceMonitorRegistryUpdater<BLUETOOTH>(audioOutputDeviceMonitor, audioOutputDeviceRegistry) {

    /**
     * When a [BLUETOOTH] device is attached as active while both the default audio output device of the routing strategy and the current registry item are [NONE], its status is set to connected. Then it is added to the registry.
     * @param device The [BLUETOOTH] attached.
     */
    override fun onAudioOutputDeviceAttached(device: BLUETOOTH) {
        // Only an ACTIVE device is demoted to CONNECTED, and only when neither the routing default
        // nor the registry's current item is a real device. For example, ACTIVE with both NONE
        // becomes CONNECTED. Every other status passes through unchanged.
        device.bluetoothConnectionStatus =
            if (
                device.bluetoothConnectionStatus == ACTIVE &&
                    routingStrategy.defaultAudioOutputDevice is NONE &&
                    audioOutputDeviceRegistry.currentItem is NONE
            )
                BluetoothConnectionStatus.CONNECTED
            else
                device.bluetoothConnectionStatus

        // The status is adjusted before the super call so the registry stores the corrected value
        // and observers receive it.
        super.onAudioOutputDeviceAttached(device)
    }
}
