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
import android.support.annotation.VisibleForTesting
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
 * BluetoothModule allows to handle functions that leads to connect or use a bluetooth headset.
 *
 */
object BluetoothModule : LifecycleEvents {

    /**
     * Main-looper handler for the delayed SCO start. disposeBluetoothHeadset clears every pending
     * callback on it, so a scheduled start does not run after the proxy has been released.
     */
    private val handler = WeakHandler(Looper.getMainLooper())
    private var context: WeakReference<AppCompatActivity>? = null

    /**
     * Resolved through the cached delegate from the activity's application context. It needs the
     * context reference set first, which initialize does before its first read.
     */
    internal var audioManager: AudioManager? by cached { context!!.get()!!.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /**
     * Kept across initializations; the default adapter is only looked up while this is null.
     */
    internal var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Headset profile proxy. onServiceConnected assigns it and disposeBluetoothHeadset drops it;
     * startScoAudio refuses to run without it.
     */
    internal var bluetoothHeadset: BluetoothHeadset? = null
    /**
     * Overwritten by each isBluetoothDeviceAvailable call with the first connected headset device.
     * Its name is what listeners get on disconnect.
     */
    internal var currentBluetoothDevice: BluetoothDevice? = null
    internal var bluetoothModuleListener: BluetoothModuleListener? = null
    internal var bluetoothHeadsetReceiver:  BroadcastReceiver? = null
    /**
     * RUNNING from a completed initialize until destroy. initialize continues only from
     * UNINITIALIZED, and destroy returns at once from it.
     */
    var state: BluetoothModuleState? = BluetoothModuleState.UNINITIALIZED
    /**
     * Moves to CONNECTING on a start request, CONNECTED on the SCO broadcast, DISCONNECTING on a
     * stop request, and DISCONNECTED on headset loss or destroy.
     */
    var hardwareState: BluetoothHardwareState? = BluetoothHardwareState.SCO_DISCONNECTED

    /**
     * Headset connection changes and SCO audio updates, both passed to the status listener by the
     * receiver.
     */
    private val intentFilter =
            IntentFilter().apply {
                addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            }

    fun initialize(context: AppCompatActivity, listener: BluetoothModuleListener) {
        this.context = WeakReference(context)
        // An adapter that is already assigned is kept.
        bluetoothAdapter = (bluetoothAdapter ?: BluetoothAdapter.getDefaultAdapter())

        // Both early returns happen before binding, so state stays UNINITIALIZED and a later call
        // can try again.
        if (!context.hasPermission(Manifest.permission.BLUETOOTH)) {
            AudioSession.instance.logger?.error(2, message = "bluetooth permission has not been granted!")
            return
        }
        // Only an explicit false aborts; a null audio manager passes this check.
        if (audioManager?.isBluetoothScoAvailableOffCall == false) {
            AudioSession.instance.logger?.error(2, message = "error during initialization of audio manager")
            return
        }
        LifecyleBinder.bind(context, this)
        // Initialization runs once; destroy resets the state to allow it again. A recreated
        // activity (after a rotation) is still bound above, so its destroy releases the module.
        if (state != BluetoothModuleState.UNINITIALIZED) return
        state = BluetoothModuleState.RUNNING
        bluetoothModuleListener = listener
        // The receiver is only rebuilt when the status listener is non-null; otherwise the
        // previous receiver is registered.
        bluetoothAudioDeviceStatusChangedListener?.let { bluetoothHeadsetReceiver = BluetoothHeadsetBroadcastReceiver(it) }
        // Registered on the application context, and destroy unregisters it from that same
        // context.
        context.applicationContext.registerReceiver(bluetoothHeadsetReceiver, intentFilter)
        // Asks for the headset proxy at once, so a headset that is already connected is found
        // without waiting for a broadcast.
        onNewBluetoothDeviceConnected(BluetoothModule.context?.get()!!.applicationContext!!)
    }

    /**
     * Of the lifecycle callbacks, only destroy does any work.
     */
    override fun create() {}

    override fun start() {}

    override fun resume() {}

    override fun pause() {}

    override fun stop() {}

    override fun destroy() {
        if (state == BluetoothModuleState.UNINITIALIZED) return
        // During a configuration change the receiver, the proxy and SCO are all kept.
        if (context?.get()?.isChangingConfigurations == true) return
        bluetoothHeadsetReceiver ?: return

        context?.get()?.applicationContext?.unregisterReceiver(bluetoothHeadsetReceiver)
        // Runs before hardwareState is reset below, because stopScoAudio only acts while that
        // state is CONNECTED or CONNECTING.
        stopScoAudio()
        disposeBluetoothHeadset()
        context?.clear()
        currentBluetoothDevice = null
        bluetoothModuleListener = null
        audioManager = null
        hardwareState = BluetoothHardwareState.SCO_DISCONNECTED
        // Resetting to UNINITIALIZED lets a later initialize run in full again.
        state = BluetoothModuleState.UNINITIALIZED
    }

    private fun disposeBluetoothHeadset() {
        // remove any pending call
        handler.removeCallbacksAndMessages(null)

        // The proxy is closed before its context field is cleared.
        bluetoothHeadset?.also { headset ->
            bluetoothAdapter?.closeProfileProxy(BluetoothHeadset.HEADSET, headset)

            try {
                // Reflection sets the proxy's private mContext field to null so the closed proxy
                // holds no context. Any failure, such as a missing field or denied access, is only
                // logged.
                @SuppressLint("PrivateApi")
                val field = (headset as Any).javaClass.getDeclaredField("mContext")
                field.isAccessible = true
                field[headset] = null
            } catch (ignored: Throwable) {
                AudioSession.instance.logger?.error(2, message = "Android is failing us!!")
            }
        }
        bluetoothHeadset = null
    }

    @VisibleForTesting
    internal fun startScoAudio(): Boolean {
        // All three checks must pass: a device is connected or SCO is already in progress, SCO is
        // not on (null counts as off), and the proxy exists. The first check also refreshes
        // currentBluetoothDevice.
        if (isBluetoothDeviceAvailable() && audioManager?.isBluetoothScoOn != true && bluetoothHeadset != null) {
            // CONNECTED comes later, from the SCO broadcast handled in onScoAudioStateUpdated.
            hardwareState = BluetoothHardwareState.SCO_CONNECTING
            audioManager?.startBluetoothSco()
            return true
        }
        return false
    }

    internal var bluetoothAudioDeviceStatusChangedListener: BluetoothAudioDeviceStatusChangedListener? = object : BluetoothAudioDeviceStatusChangedListener {
        @SuppressLint("MissingPermission")
        override fun onBluetoothDeviceStatusChanged(context: Context, event: String, state: Int) {
            // Other connection states, such as connecting, are ignored.
            when (state) {
                // Listeners are notified with the last known device name before the proxy is
                // released.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Stopped while the SCO state is still known, as in destroy.
                    stopScoAudio()
                    // Overrides the DISCONNECTING that stopScoAudio may have just set.
                    hardwareState = BluetoothHardwareState.SCO_DISCONNECTED
                    bluetoothModuleListener?.isBluetoothDeviceAttached(
                            currentBluetoothDevice?.name, false)
                    bluetoothModuleListener?.hasStoppedBluetoothAudio()
                    disposeBluetoothHeadset()
                }
                // Replaces any existing proxy and schedules a new SCO start through the service
                // listener.
                BluetoothProfile.STATE_CONNECTED -> onNewBluetoothDeviceConnected(context)
            }
        }

        override fun onScoAudioStateUpdated(context: Context, event: String, state: Int) {
            // Only CONNECTED is handled, so an SCO disconnect update leaves hardwareState
            // unchanged.
            when (state) {
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    hardwareState = BluetoothHardwareState.SCO_CONNECTED
                    bluetoothModuleListener?.hasStartedBluetoothAudio()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    internal var bluetoothServiceListener: BluetoothProfile.ServiceListener? = object : BluetoothProfile.ServiceListener {
        // Called asynchronously after getProfileProxy in onNewBluetoothDeviceConnected.
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (profile != BluetoothHeadset.HEADSET) return
            bluetoothHeadset = proxy as? BluetoothHeadset
            // Each connected device is reported as attached. SCO is then started 300 ms later on
            // the main looper, and that start is cancelled if the proxy is disposed first.
            bluetoothHeadset!!.connectedDevices?.forEach { bluetoothModuleListener?.isBluetoothDeviceAttached(it.name, true) }
            handler.postDelayed({ startScoAudio() }, 300)
        }

        override fun onServiceDisconnected(profile: Int) {
            // Devices are reported as detached before the proxy is released.
            bluetoothHeadset!!.connectedDevices?.forEach { bluetoothModuleListener?.isBluetoothDeviceAttached(it.name, false) }
            disposeBluetoothHeadset()
        }
    }

    /**
     * Returns whether a start or stop request was actually sent.
     */
    fun enableScoAudio(enable: Boolean): Boolean = if (enable) startScoAudio() else stopScoAudio()

    private fun stopScoAudio(): Boolean {
        // Needs hardwareState CONNECTED or CONNECTING, and SCO not reported as off. A null audio
        // manager does not block this.
        if (!isConnectedOrConnecting() || (audioManager?.isBluetoothScoOn == false)) return false
        audioManager?.stopBluetoothSco()
        // Stays DISCONNECTING until a headset disconnect or destroy, since SCO disconnect updates
        // are not handled.
        hardwareState = BluetoothHardwareState.SCO_DISCONNECTING
        return true
    }

    @VisibleForTesting
    fun isConnectedOrConnecting() =
            hardwareState == BluetoothHardwareState.SCO_CONNECTED
                    || hardwareState == BluetoothHardwareState.SCO_CONNECTING

    @SuppressLint("MissingPermission")
    fun isBluetoothDeviceAvailable(): Boolean {
        currentBluetoothDevice = bluetoothHeadset?.connectedDevices?.firstOrNull()
        // True while SCO is connecting or connected, even when the proxy lists no device.
        return isConnectedOrConnecting() || currentBluetoothDevice != null
    }

    @SuppressLint("MissingPermission")
    fun onNewBluetoothDeviceConnected(context: Context) {
        // Releases the old proxy first, which also cancels any pending SCO start, so only one
        // proxy is held.
        if (bluetoothHeadset != null) disposeBluetoothHeadset()
        // With the adapter disabled or absent, nothing is requested and the service listener never
        // fires.
        bluetoothAdapter?.takeIf { it.isEnabled }
                ?.getProfileProxy(context.applicationContext, bluetoothServiceListener, BluetoothHeadset.HEADSET)
    }
}
