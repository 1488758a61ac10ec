/*
 * Tracks Bluetooth headset audio output by wiring four Bluetooth helpers (a headset profile
 * provider plus receivers for hardware power, headset connection and SCO audio state) to this
 * monitor as their listener. start() calls the base start, turns the three receivers on with the
 * stored context, and then asks the provider for a headset profile proxy. stop() calls the base
 * stop, releases the proxy and turns the receivers off. Every incoming Bluetooth event is checked
 * against the base state, logged, and passed to an abstract hook that subclasses implement to
 * decide how the Bluetooth output device changes.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHardwareStateReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.ObserverFactory

import java.util.concurrent.Executors

/**
 * The base monitor gets an observer collection built from a WeakHandler and its own single-thread
 * executor, one per instance.
 */
abstract class BaseBluetoothAudioOutputMonitor(private val applicationContext: Context) : BaseAudioOutputDeviceMonitor<AudioOutputDevice.BLUETOOTH>(
        ObserverFactory.createObserverCollection(WeakHandler(), Executors.newSingleThreadExecutor())),
        BluetoothHeadsetProfileProviderRequestListener, OnBluetoothHardwareStateListener, OnBluetoothHeadsetConnectionListener, OnSCOAudioStateUpdateListener {

    /**
     * The four helpers are internal vars set in init.
     */
    internal var bluetoothHeadsetProfileProvider: BluetoothHeadsetProfileProvider
    internal var bluetoothHardwareStateReceiver: BluetoothHardwareStateReceiver
    internal var bluetoothHeadsetConnectionReceiver: BluetoothHeadsetConnectionReceiver
    internal var scoAudioStateBroadcastReceiver: SCOAudioStateBroadcastReceiver

    init {
        // Only the provider receives a context here, and it is the application-level context, so
        // it does not hold a passed-in Activity or Service. The three receivers get the stored
        // context later, in start and stop.
        bluetoothHeadsetProfileProvider = BluetoothHeadsetProfileProvider(applicationContext.applicationContext, this)
        bluetoothHardwareStateReceiver = BluetoothHardwareStateReceiver(this)
        bluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)
        scoAudioStateBroadcastReceiver = SCOAudioStateBroadcastReceiver(this)
    }

    override fun start() {
        // If the base state already reads RUNNING, nothing is set up again and no receiver is
        // enabled a second time.
        if (state == AudioOutputDeviceMonitorState.RUNNING) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.start | starting monitor $this...")
        // The base start runs before the receivers are enabled, so any broadcast that reaches the
        // callbacks is checked against the state the base just set.
        super.start()
        bluetoothHardwareStateReceiver.enable(applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        scoAudioStateBroadcastReceiver.enable(applicationContext)
        // The proxy is requested after the receivers are on, and its outcome is reported through
        // the BluetoothHeadsetProfileProviderRequestListener methods below.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    override fun stop() {
        // A second stop on an already STOPPED monitor returns here and does not release or disable
        // anything again.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.stop | stopping monitor $this...")
        super.stop()
        // Teardown runs in the opposite order to start: the proxy is released first, then the
        // receivers are disabled with the same context they were enabled with.
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()
        bluetoothHardwareStateReceiver.disable(applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        scoAudioStateBroadcastReceiver.disable(applicationContext)
    }

    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        // Every listener callback in this class returns early when the state is STOPPED, so an
        // event delivered after stop never reaches the subclass hooks. Any other state lets the
        // event through.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileAvailable | bluetooth headset proxy available...")
        onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet)
    }

    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileDisconnected | bluetooth headset proxy disconnected...")
        onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet)
    }

    /**
     * Unlike the other callbacks, this one logs at warn level before forwarding.
     */
    override fun onBluetoothHeadsetProfileUnavailable() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.warn(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileUnavailable | bluetooth headset proxy unavailable...")
        onBluetoothHeadsetProxyProfileUnavailable()
    }

    /**
     * Subclass hooks for the headset profile proxy. They run only after the STOPPED check in the
     * matching callbacks above.
     */
    abstract fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    abstract fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    abstract fun onBluetoothHeadsetProxyProfileUnavailable()

    override fun onBluetoothHardwareTurnedOn() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOn | bluetooth turned on...")
        onBluetoothTurnedOn()
    }

    override fun onBluetoothHardwareTurnedOff() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOff | bluetooth turned off...")
        onBluetoothTurnedOff()
    }

    /**
     * Bluetooth power hooks, forwarded from the hardware state receiver callbacks under the same
     * STOPPED check.
     */
    abstract fun onBluetoothTurnedOn()
    abstract fun onBluetoothTurnedOff()

    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        // The log line records both the device address and its aliasOrName, so connect, disconnect
        // and active events for one device can be matched in the logs.
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceConnected | bluetooth device connected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetConnected(bluetoothDevice)
    }

    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceDisconnected | bluetooth device disconnected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetDisconnected(bluetoothDevice)
    }

    /**
     * Becoming active is a separate event from connecting and has its own hook, so a subclass can
     * react to an already connected device becoming the current one.
     */
    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceBecameActive | bluetooth device became active ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetBecameActive(bluetoothDevice)
    }

    /**
     * Device-level hooks that receive the BluetoothDevice taken from each connection callback.
     */
    abstract fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice)
    abstract fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice)
    abstract fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice)
}
