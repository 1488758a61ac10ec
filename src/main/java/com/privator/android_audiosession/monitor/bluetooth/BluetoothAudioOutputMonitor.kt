/*
 * Keeps the set of headsets attached on the headset profile and reports each change through the
 * base class's attached and detached callbacks. Base-class events drive it: a proxy arriving, or a
 * headset connecting or becoming active, attaches; a disconnect removes one headset; losing the
 * proxy, the profile or Bluetooth detaches every headset. The proxy is held only to read each
 * headset's status.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus

/**
 * Monitor of the bluetooth headsets connected on the headset profile: attaches each with its status and
 * detaches it on disconnect, when the profile is lost or when bluetooth is turned off.
 */
class BluetoothAudioOutputMonitor(private val applicationContext: Context) :
    BaseBluetoothAudioOutputMonitor(applicationContext) {

    /**
     * Null until the profile arrives and after it disconnects; meanwhile new headsets get a fixed
     * status.
     */
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null

    // The headsets this monitor has attached and not yet detached.
    private val attachedBluetoothDevices = LinkedHashSet<AudioOutputDevice.BLUETOOTH>()

    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = bluetoothHeadSet
        // Each headset already connected is attached with the status the proxy reports.
        bluetoothHeadSet.connectedDevices.forEach { attach(it, bluetoothHeadSet.getBluetoothConnectionStatus(it)) }
    }

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = null
        detachAll()
    }

    override fun onBluetoothHeadsetProxyProfileUnavailable() {
        detachAll()
    }

    override fun onBluetoothTurnedOn() {
        // Only asks for the headset proxy again; nothing is attached here.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    override fun onBluetoothTurnedOff() {
        detachAll()
    }

    /**
     * SCO changes leave the attached set as it is.
     */
    override fun onScoAudioConnected() {
    }

    override fun onScoAudioDisconnected() {
    }

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {
        // With no proxy yet, the status falls back to CONNECTED.
        attach(bluetoothDevice, bluetoothHeadsetProxy?.getBluetoothConnectionStatus(bluetoothDevice) ?: BluetoothConnectionStatus.CONNECTED)
    }

    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {
        attach(bluetoothDevice, bluetoothHeadsetProxy?.getBluetoothConnectionStatus(bluetoothDevice) ?: BluetoothConnectionStatus.ACTIVE)
    }

    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        // A fresh DISCONNECTED instance matches the stored one by address, so observers hear only
        // of headsets this monitor attached.
        val device = bluetoothDevice.toAudioOutputDevice(BluetoothConnectionStatus.DISCONNECTED)
        if (attachedBluetoothDevices.remove(device)) onAudioOutputDeviceDetached(device)
    }

    private fun attach(bluetoothDevice: BluetoothDevice, status: BluetoothConnectionStatus) {
        LastConnectionBluetoothDeviceComparator.recordConnection(applicationContext, bluetoothDevice)
        val device = bluetoothDevice.toAudioOutputDevice(status)
        // A headset already in the set keeps its first instance and status, yet observers are told
        // again.
        attachedBluetoothDevices.add(device)
        onAudioOutputDeviceAttached(device)
    }

    private fun detachAll() {
        // Copied, then cleared, so each headset is reported once and the set is empty before any
        // callback runs.
        val detachedDevices = attachedBluetoothDevices.toList()
        attachedBluetoothDevices.clear()
        detachedDevices.forEach { onAudioOutputDeviceDetached(it) }
    }
}
