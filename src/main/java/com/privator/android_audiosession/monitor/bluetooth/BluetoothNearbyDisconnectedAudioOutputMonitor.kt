/*
 * Tracks Bluetooth headsets that are paired but not connected and reports the ones that answer a
 * connection probe to observers as attached devices with AVAILABLE status. Once the headset
 * profile proxy arrives, its connected devices are recorded and a delayed discovery coroutine on
 * Dispatchers.IO probes each disconnected device's UUIDs; hits go into a concurrent set and attach
 * callbacks are posted to the main thread. A headset disconnect or Bluetooth turning off removes
 * devices and posts detach callbacks. Each new discovery cancels the previous scope before
 * starting, and observers added while running get the current set replayed.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.os.Build
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.extensions.canConnect
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDeviceUUIDsMap
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class BluetoothNearbyDisconnectedAudioOutputMonitor(private val applicationContext: Context) :
    BaseBluetoothAudioOutputMonitor(applicationContext) {

    // Discovery adds to it on the IO thread while the main thread reads and clears it.
    private val availableNearbyBluetoothDevices = ConcurrentHashMap.newKeySet<AudioOutputDevice.BLUETOOTH>()
    /**
     * Filled from the proxy's connected devices and used to decide whether a disconnected headset
     * needs a detach event; cleared on stop and when Bluetooth turns off.
     */
    private val connectedBluetoothDevices = HashSet<AudioOutputDevice.BLUETOOTH>()
    /**
     * Attach and detach callbacks are posted through this handler so observers receive them on the
     * main looper, whichever thread found the change.
     */
    private val mainThreadHandler = WeakHandler(Looper.getMainLooper())
    /**
     * Replaced on every discovery run; its hash code tags the log lines so runs can be told apart.
     */
    private var discoverDisconnectedCoroutineScope: CoroutineScope? = null

    /**
     * Stays null until the profile becomes available, and discovery skips its work while it is
     * null.
     */
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null

    /**
     * Only a running monitor replays its available devices to a new observer, setting each stored
     * instance's status to AVAILABLE before delivering it.
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>) {
        super.addObserver(observer)
        if (state != AudioOutputDeviceMonitorState.RUNNING)
            return
        availableNearbyBluetoothDevices.forEach {
            it.bluetoothConnectionStatus = AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE
            observer.onAudioOutputDeviceAttached(it)
        }
    }

    override fun start() {
        // Below API 28 the monitor only logs and returns, and super.start() is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            AudioCallSession.instance.logger?.apply {
                debug(AudioCallSessionLogger.AUDIO, message = "=============================================")
                debug(AudioCallSessionLogger.AUDIO, message = "BluetoothNearbyDisconnectedAudioOutputMonitor task unavailable, due to device incompatibility")
                debug(AudioCallSessionLogger.AUDIO, message = "=============================================")
            }
            return
        }
        super.start()
        // stop() does not clear the nearby set, so devices found in an earlier run are announced
        // again to every observer after a restart.
        if (availableNearbyBluetoothDevices.isNotEmpty() && state == AudioOutputDeviceMonitorState.RUNNING)
            observerCollection.forEach { observer ->
                availableNearbyBluetoothDevices.forEach {
                    it.bluetoothConnectionStatus = AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE
                    observer.onAudioOutputDeviceAttached(it)
                }
            }
    }

    override fun stop() {
        // Cancels discovery and forgets connected devices but keeps the available nearby devices
        // for a later start().
        super.stop()
        interruptDiscovery()
        connectedBluetoothDevices.clear()
    }

    fun interruptDiscovery() {
        AudioCallSession.instance.logger?.warn(AudioCallSessionLogger.AUDIO, message = "Interrupt nearby bluetooth discovery")
        // A null scope makes this a no-op, and runCatching swallows any exception thrown by
        // cancel.
        runCatching { discoverDisconnectedCoroutineScope?.cancel() }
    }

    override fun onBluetoothHeadsetProxyProfileUnavailable() {
    }

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
    }

    /**
     * Connected devices are stored with their current connection status before discovery is
     * scheduled.
     */
    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = bluetoothHeadSet
        bluetoothHeadsetProxy!!.connectedDevices.forEach {
            val audioOutputDevice = it.toAudioOutputDevice(
                bluetoothHeadsetProxy!!.getBluetoothConnectionStatus(
                    it
                )
            )
            connectedBluetoothDevices.add(audioOutputDevice)
        }
        discoverDisconnectedDevices()
    }

    override fun onBluetoothTurnedOn() {
    }

    override fun onBluetoothTurnedOff() {
        connectedBluetoothDevices.clear()
        // The set is copied before it is cleared, so the posted runnable iterates a fixed list
        // that later discovery additions cannot change.
        val detachedDevices = arrayListOf<AudioOutputDevice.BLUETOOTH>()
        detachedDevices.addAll(availableNearbyBluetoothDevices)
        availableNearbyBluetoothDevices.clear()
        mainThreadHandler.post { detachedDevices.forEach { onAudioOutputDeviceDetached(it) } }
    }

    override fun onScoAudioConnected() {
    }

    override fun onScoAudioDisconnected() {
    }

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {

    }

    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {

    }

    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        val audioOutputDevice =
            bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DISCONNECTED)
        // Discovery is restarted because the headset that just disconnected can now be probed; the
        // restart cancels any scan already in progress.
        discoverDisconnectedDevices()
        // A detach is posted only when the device was known in either set, so unknown headsets
        // produce no event.
        if (connectedBluetoothDevices.contains(audioOutputDevice) || availableNearbyBluetoothDevices.contains(
                audioOutputDevice
            )
        ) {
            connectedBluetoothDevices.remove(audioOutputDevice)
            availableNearbyBluetoothDevices.remove(audioOutputDevice)
            mainThreadHandler.post { onAudioOutputDeviceDetached(audioOutputDevice) }
        }
    }

    private fun prepareCoroutineScope() {
        // The old scope is cancelled before the new one replaces the field, which leaves no
        // unreachable scan running.
        interruptDiscovery()
        this.discoverDisconnectedCoroutineScope = CoroutineScope(Dispatchers.IO)
    }

    // Probes paired but disconnected devices: each attempt tries the next UUID of every device.
    private fun discoverDisconnectedDevices() {
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        prepareCoroutineScope()
        // Captured outside the coroutine so each log line names the scope this run was launched
        // in.
        val coroutineHashCode = discoverDisconnectedCoroutineScope.hashCode()
        discoverDisconnectedCoroutineScope!!.launch {
            // With this 7 second wait, events arriving in quick succession cancel the pending run,
            // so only the last one scans.
            delay(7000)
            if (!isActive) return@launch
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "=============================================")
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "submit discover task for turned on devices that are already paired but not connected... @coroutine $coroutineHashCode")
            bluetoothHeadsetProxy?.let {
                val devicesUuids = it.getDisconnectedBluetoothDeviceUUIDsMap(applicationContext)
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "discover task will be tested on the following devices... @coroutine $coroutineHashCode")
                val targetDevices =
                    devicesUuids.keys.sortedWith(LastConnectionBluetoothDeviceComparator(applicationContext))
                // The number of rounds equals the longest UUID list; for example, A with 3 UUIDs
                // and B with 1 gives rounds 0 to 2, with B probed only in round 0. An empty map
                // gives 0 rounds and only the log lines run.
                val connectionAttemptsCount = devicesUuids.values.maxByOrNull { it.count() }?.count() ?: 0
                for (connectionAttempt in 0 until connectionAttemptsCount) {
                    // isActive is checked before each round and each device, so a cancel stops the
                    // scan at the next probe.
                    if (!isActive) return@launch
                    AudioCallSession.instance.logger?.apply {
                        debug(AudioCallSessionLogger.AUDIO, message = "=============================================")
                        debug(AudioCallSessionLogger.AUDIO, message = "Scan attempt $connectionAttempt @coroutine $coroutineHashCode\n\n")
                    }
                    for (bluetoothHeadsetDevice in targetDevices) {
                        if (!isActive) return@launch
                        // Keys come from the same map, so the lookup should succeed; continue only
                        // handles the nullable result.
                        val targetDeviceUUIDs = devicesUuids[bluetoothHeadsetDevice] ?: continue
                        // Round n uses each device's n-th UUID, and devices with fewer UUIDs are
                        // skipped in later rounds.
                        if (connectionAttempt <= (targetDeviceUUIDs.count() - 1)
                            && bluetoothHeadsetDevice.canConnect(
                                applicationContext,
                                targetDeviceUUIDs[connectionAttempt]
                            )
                        ) {
                            val bluetoothAvailableDevice =
                                bluetoothHeadsetDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE)
                            // Added from the IO thread, which is why the set is concurrent;
                            // observers are told on the main thread.
                            availableNearbyBluetoothDevices.add(bluetoothAvailableDevice)
                            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "Scan attempt successful for device ${bluetoothHeadsetDevice.aliasOrName} with attempt n.$connectionAttempt @coroutine $coroutineHashCode\n\n")
                            mainThreadHandler.post {
                                // The qualified this refers to the monitor's attach method rather
                                // than the coroutine receiver.
                                this@BluetoothNearbyDisconnectedAudioOutputMonitor.onAudioOutputDeviceAttached(
                                    bluetoothAvailableDevice
                                )
                            }
                        }
                    }
                }
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "bluetooth nearby discover task completed.. @coroutine $coroutineHashCode")
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "=============================================")
            }
        }
    }
}
