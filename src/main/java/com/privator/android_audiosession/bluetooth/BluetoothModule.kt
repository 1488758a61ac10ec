/*
 * Manages Bluetooth headset audio for an activity by obtaining the HEADSET profile proxy,
 * reporting attached devices to a BluetoothModuleListener, and starting or stopping SCO audio
 * through AudioManager. initialize must run first: it keeps a weak activity reference, registers a
 * broadcast receiver built around the status-listener object, and requests the profile proxy,
 * whose service callback then schedules a delayed SCO start. The object's fields are shared state:
 * state gates re-initialization and teardown, while hardwareState tracks SCO progress for
 * startScoAudio and stopScoAudio. destroy releases everything unless the activity is only being
 * recreated for a configuration change.
 */
package com.privator.android_audiosession.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.support.v7.app.AppCompatActivity

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.AudioSession
import com.privator.android_audiosession.bluetooth.listeners.BluetoothAudioDeviceStatusChangedListener
import com.privator.android_audiosession.bluetooth.listeners.BluetoothModuleListener
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import com.privator.android_common.extensions.hasPermission

import java.lang.ref.WeakReference

/**
 * AudioSession Bluetooth module
 * state: [BluetoothModuleState]
 * hardwareState:  [BluetoothHardwareState]
 */
internal object BluetoothModule : LifecycleEvents {

    private var context: WeakReference<AppCompatActivity>? = null
    /**
     * Runs on the main looper; disposeBluetoothHeadset clears all its pending messages, so a
     * delayed SCO start is dropped whenever the headset proxy is released.
     */
    private val handler = WeakHandler(Looper.getMainLooper())

    /**
     * Read from the stored activity's application context, so it depends on initialize having set
     * context; destroy sets it back to null.
     */
    internal var audioManager: AudioManager? by cached { context?.get()?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    internal var bluetoothAdapter: BluetoothAdapter? = null
    internal var bluetoothHeadset: BluetoothHeadset? = null
    internal var currentBluetoothDevice: BluetoothDevice? = null
    internal var bluetoothModuleListener: BluetoothModuleListener? = null
    internal var bluetoothHeadsetReceiver: BroadcastReceiver? = null

    /**
     * Moves to RUNNING only in resume and back to UNINITIALIZED only in destroy.
     */
    var state: BluetoothModuleState? = BluetoothModuleState.UNINITIALIZED
    var hardwareState: BluetoothHardwareState? = BluetoothHardwareState.SCO_DISCONNECTED

    /**
     * Registered with the headset receiver in initialize, covering both headset connection changes
     * and SCO audio state updates.
     */
    private val intentFilter = IntentFilter().apply {
        addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    @SuppressLint("MissingPermission")
    internal var bluetoothServiceListener: BluetoothProfile.ServiceListener? = object : BluetoothProfile.ServiceListener {
        // Only the HEADSET profile stores the proxy and reports its connected devices; any other
        // profile returns before an SCO start is scheduled.
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            when (profile) {
                BluetoothProfile.HEADSET -> {
                    bluetoothHeadset = proxy as? BluetoothHeadset
                    bluetoothHeadset!!.connectedDevices?.let { bluetoothDevices -> bluetoothDevices.forEach { device -> bluetoothModuleListener?.isBluetoothDeviceAttached(device.name, enabled = true) } }
                }
                else -> return
            }
            // Waits 300 ms before trying to start SCO; this is cancelled if the proxy is disposed
            // in the meantime.
            handler.postDelayed({ startScoAudio() }, 300)
        }

        override fun onServiceDisconnected(profile: Int) {
            // Devices are reported as detached before disposal, because disposeBluetoothHeadset
            // sets bluetoothHeadset to null.
            bluetoothHeadset!!.connectedDevices?.let { bluetoothDevices -> bluetoothDevices.forEach { device -> bluetoothModuleListener?.isBluetoothDeviceAttached(device.name, enabled = false) } }
            disposeBluetoothHeadset()
        }
    }

    internal var bluetoothAudioDeviceStatusChangedListener: BluetoothAudioDeviceStatusChangedListener? = object : BluetoothAudioDeviceStatusChangedListener {

        @SuppressLint("MissingPermission")
        override fun onBluetoothDeviceStatusChanged(context: Context, event: String, state: Int) {
            // Intermediate states such as connecting or disconnecting are ignored.
            when (state) {
                // A new connection releases any current proxy and requests a fresh one.
                BluetoothHeadset.STATE_CONNECTED -> onNewBluetoothDeviceConnected(context)
                BluetoothHeadset.STATE_DISCONNECTED -> {
                    // Stopped while the SCO state is still known, as in destroy.
                    stopScoAudio()
                    // Set after stopScoAudio, which leaves DISCONNECTING, so the final state here
                    // is DISCONNECTED.
                    hardwareState = BluetoothHardwareState.SCO_DISCONNECTED
                    // currentBluetoothDevice is the device last chosen by
                    // isBluetoothDeviceAvailable and may be null.
                    bluetoothModuleListener?.isBluetoothDeviceAttached(currentBluetoothDevice?.name, enabled = false)
                    bluetoothModuleListener?.hasStoppedBluetoothAudio()

                    disposeBluetoothHeadset()
                }
            }
        }

        override fun onScoAudioStateUpdated(context: Context, event: String, state: Int) {
            // Only CONNECTED is handled, which completes the SCO_CONNECTING step set in
            // startScoAudio.
            when (state) {
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    hardwareState = BluetoothHardwareState.SCO_CONNECTED
                    bluetoothModuleListener?.hasStartedBluetoothAudio()
                }
            }
        }
    }

    override fun create() {}

    override fun start() {}

    override fun resume() {
        state = BluetoothModuleState.RUNNING
    }

    override fun pause() {}

    override fun stop() {}

    override fun destroy() {
        // Nothing to release if the module never reached RUNNING.
        if (state == BluetoothModuleState.UNINITIALIZED) return
        // activity is being destroyed for configuration changes
        if (context?.get()?.isChangingConfigurations == true) return

        // A registered receiver means initialize got past its permission and audio checks.
        if (bluetoothHeadsetReceiver != null) {
            context?.get()?.applicationContext?.unregisterReceiver(bluetoothHeadsetReceiver)
            // SCO is stopped before audioManager is nulled below, because stopScoAudio needs the
            // manager.
            stopScoAudio()
            disposeBluetoothHeadset()
            context?.clear()
            currentBluetoothDevice = null
            bluetoothModuleListener = null
            audioManager = null
            hardwareState = BluetoothHardwareState.SCO_DISCONNECTED
            state = BluetoothModuleState.UNINITIALIZED
        }
    }

    private fun disposeBluetoothHeadset() {
        handler.removeCallbacksAndMessages(null)
        bluetoothHeadset?.let {
            bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it)
            try {
                // Reflection clears the proxy's private mContext field so the closed proxy no
                // longer holds a context; any failure is only logged.
                val mContext = it.javaClass.getDeclaredField("mContext")
                mContext.isAccessible = true
                mContext.set(it, null)
            } catch (t: Throwable) {
                AudioSession.instance.logger?.error(2, message = "Android is failing us!!")
            }
        }
        bluetoothHeadset = null
    }

    /**
     * Method called to enable/disable bluetooth audio
     *
     * @param enable Boolean true if you want to activate bluetooth audio
     * @return Boolean if true it will activate bluetooth audio
     */
    fun enableScoAudio(enable: Boolean): Boolean {
        // The result tells whether a start or stop request was issued, not whether SCO audio is
        // actually on.
        return if (enable) startScoAudio() else stopScoAudio()
    }

    /**
     * Start the audio
     */
    internal fun startScoAudio(): Boolean {
        // Requires an available device, SCO not already on (a null manager counts as not on) and a
        // held proxy; for example, with one connected device and SCO off, the request is sent and
        // true is returned.
        if (isBluetoothDeviceAvailable() && audioManager?.isBluetoothScoOn != true && bluetoothHeadset != null) {
            // Stays CONNECTING until onScoAudioStateUpdated reports SCO_AUDIO_STATE_CONNECTED.
            hardwareState = BluetoothHardwareState.SCO_CONNECTING
            audioManager?.startBluetoothSco()
            return true
        }
        return false
    }

    /**
     * Stop the audio
     */
    private fun stopScoAudio(): Boolean {
        // Acts only while SCO is connecting or connected and not known to be off; a null manager
        // also passes this check.
        if (isConnectedOrConnecting() && audioManager?.isBluetoothScoOn != false) {
            audioManager?.stopBluetoothSco()
            hardwareState = BluetoothHardwareState.SCO_DISCONNECTING
            return true
        }
        return false
    }

    /**
     * @return Boolean true if bluetooth is connected or connecting
     */
    fun isConnectedOrConnecting(): Boolean = hardwareState == BluetoothHardwareState.SCO_CONNECTED || hardwareState == BluetoothHardwareState.SCO_CONNECTING

    /**
     * @return Boolean true if bluetooth audio device is connected or connecting
     */
    @SuppressLint("MissingPermission")
    fun isBluetoothDeviceAvailable(): Boolean {
        // Side effect: refreshes currentBluetoothDevice with the first connected device, or null
        // when no proxy is held.
        currentBluetoothDevice = bluetoothHeadset?.connectedDevices?.firstOrNull()
        // Also true while SCO is connecting or connected, even if no device is currently listed.
        return isConnectedOrConnecting() || currentBluetoothDevice != null
    }

    /**
     * Dispose existing headset and wait for the profile bluetoothServiceListener to start receving incoming devices
     */
    @SuppressLint("MissingPermission")
    fun onNewBluetoothDeviceConnected(context: Context) {
        // Releases the old proxy first so that only one is held at a time.
        if (bluetoothHeadset != null) disposeBluetoothHeadset()
        // If the adapter is missing or disabled, no proxy is requested and no service callback
        // follows.
        bluetoothAdapter
                ?.takeIf { it.isEnabled }
                ?.getProfileProxy(context.applicationContext, bluetoothServiceListener, BluetoothProfile.HEADSET)
    }

    /**
     * Initialize the module, the permission *android.permission.BLUETOOTH* is required
     */
    @SuppressLint("MissingPermission")
    fun initialize(context: AppCompatActivity, listener: BluetoothModuleListener) {
        // Held weakly so that the singleton does not keep the activity alive.
        this.context = WeakReference(context)
        if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!context.hasPermission(Manifest.permission.BLUETOOTH)) {
            AudioSession.instance.logger?.error(2, message = "bluetooth permission has not been granted!")
            return
        }
        // A null manager passes this check, because only an explicit false stops initialization.
        if (audioManager?.isBluetoothScoAvailableOffCall == false) {
            AudioSession.instance.logger?.error(2, message = "error during initialization of audio manager")
            return
        }
        // Binding happens before the state check, so each call attaches the lifecycle of the given
        // activity even when the module is already running.
        LifecyleBinder.bind(context, this)
        // Once RUNNING, a repeated call skips registering the receiver again.
        if (state != BluetoothModuleState.UNINITIALIZED) return
        bluetoothModuleListener = listener
        bluetoothAudioDeviceStatusChangedListener?.let { bluetoothHeadsetReceiver = BluetoothHeadsetBroadcastReceiver(it) }
        context.applicationContext.registerReceiver(bluetoothHeadsetReceiver, intentFilter)
        // Requests the headset proxy immediately; devices that are already connected are reported
        // through the service listener.
        onNewBluetoothDeviceConnected(this.context?.get()!!.applicationContext!!)
    }
}
