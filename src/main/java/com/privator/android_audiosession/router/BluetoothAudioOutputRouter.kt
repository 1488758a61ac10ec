package com.privator.android_audiosession.router

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.canGetActiveDevice
import com.privator.android_audiosession.extensions.connectBluetoothDevice
import com.privator.android_audiosession.extensions.getActiveDevice
import com.privator.android_audiosession.extensions.getAliasOrName
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDevices
import com.privator.android_audiosession.extensions.setActiveDevice
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVATING
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVE
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTED
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING_AUDIO
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DEACTIVATING
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DISCONNECTED
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.FAILED
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.PLAYING_AUDIO
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.router.BluetoothAudioOutputRouter.State.IDLE
import com.privator.android_audiosession.router.BluetoothAudioOutputRouter.State.ROUTING
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.ObserverFactory
import java.util.concurrent.Executors

/**
 * Routes call audio to one bluetooth headset at a time. State is ROUTING from route() until the
 * attempt ends in onScoAudioConnected, a failure path or stopScoAudio, and IDLE otherwise. Results
 * reach observers as item updates, connections and failures.
 */
internal class BluetoothAudioOutputRouter(private val applicationContext: Context) : AudioOutputRouter<AudioOutputDevice.BLUETOOTH>, OnSCOAudioStateUpdateListener, OnBluetoothHeadsetConnectionListener {

    /**
     * The [AudioOutputRouter] available states
     */
    internal enum class State { IDLE, ROUTING }

    /**
     * The executor of [onRouterItemChangedObservers], shut down in dispose
     */
    private val observersExecutor = Executors.newSingleThreadExecutor()

    /**
     * The [OnRouterItemChangedObserver] observers collection
     */
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice.BLUETOOTH> =
        ObserverFactory.createObserverCollection<RouterObserverCollection<AudioOutputDevice.BLUETOOTH>>(WeakHandler(Looper.getMainLooper()), observersExecutor)

    /**
     * The [BluetoothHeadset] profile proxy instance
     */
    internal var bluetoothHeadset: BluetoothHeadset? = null

    /**
     * The bluetooth device currently in connecting state
     */
    var connectingBluetoothDevice: BluetoothDevice? = null

    /**
     * The [AudioManager] system service
     */
    private val audioManager: AudioManager = applicationContext.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The timers used to start/stop the sco audio through bluetooth device
     */
    private var mStartScoTimers = WeakHandler(Looper.getMainLooper())
    private var mStopScoTimers = WeakHandler(Looper.getMainLooper())

    /**
     * The sco audio indicator
     */
    private var isBluetoothScoOn = false

    /**
     * The current [BluetoothAudioOutputRouter] state
     */
    private var state = IDLE

    /**
     * The [BroadcastReceiver] implementation that will trigger when the sco audio changes
     */
    private val scoAudioStateBroadcastReceiver: SCOAudioStateBroadcastReceiver = SCOAudioStateBroadcastReceiver(this)

    /**
     * The broadcast receiver implementation that listens to bluetooth headset pair, disconnections events
     */
    private val bluetoothHeadsetConnectionReceiver: BluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)

    /**
     * Both receivers are registered at construction. dispose() must be called to unregister them.
     */
    init {
        scoAudioStateBroadcastReceiver.enable(applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
    }

    /**
     * Adds an observer to this router
     *
     * @param observer the [OnRouterItemChangedObserver] implementation
     */
    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH>) {
        onRouterItemChangedObservers.add(observer)
    }

    /**
     * Remove an observer from this router
     *
     * @param observer the [OnRouterItemChangedObserver] implementation
     */
    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH>) {
        onRouterItemChangedObservers.remove(observer)
    }

    /**
     * Tries to route the call audio to the specified bluetooth device
     *
     * @param item the [AudioOutputDevice.BLUETOOTH] headset to route the audio
     */
    override fun route(item: AudioOutputDevice.BLUETOOTH) {
        // A repeated request for the device already being connected is dropped without any
        // callback, so observers get no second notification.
        if (connectingBluetoothDevice?.address == item.identifier) return

        // A second routing is rejected only while ROUTING and a device is pending. ROUTING with no
        // pending device lets the new request through.
        if (state == ROUTING && connectingBluetoothDevice != null) {
            val routingFailedMessage = "BluetoothAudioOutputRouter.route | unable to route item ${item.name} because another routing is in progress for item ${connectingBluetoothDevice?.name}..."
            AudioCallSession.instance.logger?.error(AudioCallSessionLogger.AUDIO, message = routingFailedMessage)
            onRouterItemChangedObservers.onItemConnectionFailed(item, Throwable(routingFailedMessage))
            return
        }

        // lock the router
        state = ROUTING

        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.route | routing item ${item.name}...")

        // reset connecting bluetooth device
        resetConnectingDevice(true)

        // stop any timer
        mStartScoTimers.removeCallbacksAndMessages(null)
        // Stale retries from an earlier routing would otherwise fire against the new device.
        mStopScoTimers.removeCallbacksAndMessages(null)

        // start to route audio
        selectBluetoothAudioDevice(item)
    }

    /**
     * Dispose the bluetooth output router service : unsubscribe receiver and cors operations. Always call
     * it when you destroy your activity class
     */
    override fun dispose() {
        // disabling audio sco state notifications
        isBluetoothScoOn = false

        // clean listener collection
        onRouterItemChangedObservers.clear()

        // Always cleanup receiver to prevent memory leak
        scoAudioStateBroadcastReceiver.disable(applicationContext)

        // Always cleanup receiver to prevent memory leak
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)

        // stopping sco timers
        mStartScoTimers.removeCallbacksAndMessages(null)
        mStopScoTimers.removeCallbacksAndMessages(null)

        // Any in-flight routing is abandoned and no further callbacks reach the cleared observers.
        state = IDLE
        observersExecutor.shutdown()
    }

    /**
     * Tries to route the call audio to the specified bluetooth device
     *
     * @param bluetoothHeadsetDevice the [AudioOutputDevice.BLUETOOTH] to route the audio
     */
    private fun selectBluetoothAudioDevice(bluetoothHeadsetDevice: AudioOutputDevice.BLUETOOTH) {
        if (bluetoothHeadset == null) {
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.selectBluetoothAudioDevice | retrieving headset proxy...")
            // In case the proxy does not exist, it will be retrieved
            retrieveBluetoothHeadsetProxy(bluetoothHeadsetDevice)
            return
        }

        // Connected devices are matched by address only. Bonded devices match by address first,
        // then by alias or name, so a bonded but unconnected headset can still be found. The
        // default adapter may be null, which leaves device null.
        val device = bluetoothHeadset!!.connectedDevices.firstOrNull { it.address == bluetoothHeadsetDevice.identifier }
            ?: BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.let { bondedDevices -> bondedDevices.firstOrNull { it.address == bluetoothHeadsetDevice.identifier } ?: bondedDevices.firstOrNull { it.getAliasOrName() == bluetoothHeadsetDevice.name } }

        if (device == null) {
            onRouterItemChangedObservers.onItemConnectionFailed(bluetoothHeadsetDevice, Throwable("Unable to route audio to device $bluetoothHeadsetDevice : device not found!"))
            return
        }

        connectingBluetoothDevice = device
        // The status reported to observers is one step ahead of the headset's status, e.g.
        // AVAILABLE becomes CONNECTING and CONNECTED becomes ACTIVATING. If audio already flows,
        // the status is PLAYING_AUDIO.
        val item = device.toAudioOutputDevice(bluetoothHeadset!!.getBluetoothConnectionStatus(device)).apply {
            bluetoothConnectionStatus = if (!bluetoothHeadset!!.isAudioConnected(device) && bluetoothConnectionStatus != PLAYING_AUDIO)
                when (bluetoothConnectionStatus) {
                    AVAILABLE -> CONNECTING
                    CONNECTED -> ACTIVATING
                    ACTIVE -> CONNECTING_AUDIO
                    else -> bluetoothConnectionStatus
                }
            else PLAYING_AUDIO
        }
        onRouterItemChangedObservers.onItemConnecting(item)

        // Make sure the device is connected, and active
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "Bluetooth device is connected, setting active: ${device.getAliasOrName()}")

        startScoAudio(device)
    }

    /**
     * Retrieve the [BluetoothHeadset] proxy to gain access to new audio devices, and observe connections / disconnections
     */
    private fun retrieveBluetoothHeadsetProxy(bluetoothHeadsetDevice: AudioOutputDevice.BLUETOOTH) {
        // Retrieve the BluetoothHeadset proxy to gain access to start sco audio connection
        BluetoothHeadsetProfileProvider(applicationContext.applicationContext, object : BluetoothHeadsetProfileProviderRequestListener {

            // Once the proxy arrives, selection is retried for the same requested device.
            override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
                // Store the BluetoothHeadset, it is used to gain access to new audio devices, and observe connections / disconnections
                AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy available...")
                bluetoothHeadset = bluetoothHeadSet
                selectBluetoothAudioDevice(bluetoothHeadsetDevice)
            }

            // Losing the proxy fails the pending routing and stops both SCO timers.
            override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
                isBluetoothScoOn = false
                AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy disconnected...")
                connectingDeviceFailure()
                mStopScoTimers.removeCallbacksAndMessages(null)
                mStartScoTimers.removeCallbacksAndMessages(null)
            }

            // No proxy could be obtained, so it is handled the same way as a lost proxy.
            override fun onBluetoothHeadsetProfileUnavailable() {
                isBluetoothScoOn = false
                AudioCallSession.instance.logger?.error(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy unavailable...")
                connectingDeviceFailure()
                mStopScoTimers.removeCallbacksAndMessages(null)
                mStartScoTimers.removeCallbacksAndMessages(null)
            }
        }).getHeadsetProfileProxy()
    }

    /**
     * Start the sco audio to the specified bluetooth device
     *
     * @param bluetoothDevice the [BluetoothDevice] headset to route the sco audio
     */
    private fun startScoAudio(bluetoothDevice: BluetoothDevice) {
        // Missing pending device, missing proxy or a disabled adapter aborts the routing.
        // connectingDeviceFailure also drops the proxy.
        if (connectingBluetoothDevice == null || bluetoothHeadset == null || !BluetoothAdapter.getDefaultAdapter().isEnabled) {
            connectingDeviceFailure()
            return
        }

        // Step 1: the device is not connected on the headset profile, matched by address.
        // Connect it and stop here; the flow resumes in onBluetoothDeviceConnected.
        if (bluetoothHeadset!!.connectedDevices.firstOrNull { it.address == bluetoothDevice.address } == null) {
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "Will connect: ${bluetoothDevice.getAliasOrName()}")
            connectBluetoothDevice(bluetoothHeadset!!, bluetoothDevice)
            return
        }

        // Step 2: the platform can report an active device and it is not this one. Make it active
        // and stop here; the flow resumes in onBluetoothDeviceBecameActive.
        if (connectingBluetoothDevice == bluetoothDevice && bluetoothHeadset!!.canGetActiveDevice() && bluetoothHeadset!!.getActiveDevice() != bluetoothDevice) {
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.startScoAudio | setting device active ${bluetoothDevice.name}...")
            onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(ACTIVATING))
            activateDevice(bluetoothHeadset!!, bluetoothDevice)
            return
        }

        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${bluetoothDevice.name}...")
        onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(CONNECTING_AUDIO))
        // Step 3: the device is connected and active, so start SCO audio.
        startScoTimer()
    }

    private fun connectBluetoothDevice(bluetoothHeadset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.connectBluetoothDevice | connecting device ${bluetoothDevice.name}...")
        onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(CONNECTING))
        // On success nothing more happens here; the connection receiver continues the flow.
        if (bluetoothHeadset.connectBluetoothDevice(bluetoothDevice)) return
        // The attempt is over: a fallback route that the failure triggers must not be refused as
        // "another routing in progress", which would report a failure again, without end.
        state = IDLE
        val device = bluetoothDevice.toAudioOutputDevice(FAILED)
        onRouterItemChangedObservers.onItemUpdated(device)
        onRouterItemChangedObservers.onItemConnectionFailed(device, Throwable("Unable to connect bluetooth headset: ${bluetoothDevice.getAliasOrName()}"))
        // After a failed attempt, fall back to the bluetooth device the session was already using,
        // if any.
        restartSCOonCurrentActiveDevice()
    }

    private fun activateDevice(bluetoothHeadset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        // On success the flow continues in onBluetoothDeviceBecameActive.
        if (bluetoothHeadset.setActiveDevice(bluetoothDevice)) return
        // Unlocked before the failure is reported, as in connectBluetoothDevice.
        state = IDLE
        val device = downGradeDeviceState(bluetoothDevice)
        onRouterItemChangedObservers.onItemUpdated(device)
        onRouterItemChangedObservers.onItemConnectionFailed(device, Throwable("Unable to connect bluetooth headset: ${bluetoothDevice.getAliasOrName()}"))
        restartSCOonCurrentActiveDevice()
    }

    private fun restartSCOonCurrentActiveDevice() {
        // The session output is not bluetooth, so there is nothing to restore and the router only
        // unlocks.
        if (AudioCallSession.instance.currentAudioOutputDevice !is AudioOutputDevice.BLUETOOTH) {
            state = IDLE
            return
        }

        bluetoothHeadset?.connectedDevices?.firstOrNull { it.address == (AudioCallSession.instance.currentAudioOutputDevice as AudioOutputDevice.BLUETOOTH).address }?.let {
            connectingBluetoothDevice = it
            // SCO is still up on the previous device, so it is reported as playing again without
            // restarting SCO, and the router unlocks as after a success.
            if (isBluetoothScoOn) onRouterItemChangedObservers.run {
                val item = connectingBluetoothDevice!!.toAudioOutputDevice(PLAYING_AUDIO)
                onItemUpdated(item)
                onItemConnected(item)
                state = IDLE
                return
            }
            startScoTimer()
        }
    }

    /**
     * Start the sco audio through the bluetooth device
     */
    private fun startScoTimer() {
        // remove old callback
        mStartScoTimers.removeCallbacksAndMessages(null)

        // SCO is requested only when the receiver has not already reported it on. When it is on,
        // no polling is needed: the routing ends at once, as when the receiver reports it.
        if (!isBluetoothScoOn) audioManager.startBluetoothSco()

        if (isBluetoothScoOn) return onScoAudioConnected()

        // Polls every 1000 ms and asks for SCO again until the receiver flag is set or the system
        // reports SCO on with headset audio on the pending device. There is no retry limit; only
        // clearing mStartScoTimers ends it.
        mStartScoTimers.postDelayed(object : Runnable {
            override fun run() {
                val systemSCOisOn = audioManager.isBluetoothScoOn && bluetoothHeadset?.isAudioConnected(connectingBluetoothDevice) == true
                if (!isBluetoothScoOn && !systemSCOisOn) {
                    audioManager.startBluetoothSco()
                    mStartScoTimers.postDelayed(this, 1000)
                    return
                }
                onScoAudioConnected()
            }
        }, 1000)
    }

    /**
     * Stop the sco audio through the bluetooth device
     */
    private fun stopScoTimer() {
        mStopScoTimers.removeCallbacksAndMessages(null)

        // Mirror of startScoTimer. It retries stopBluetoothSco every 1000 ms while the flag stays
        // set, then runs onScoAudioDisconnected itself.
        if (isBluetoothScoOn) audioManager.stopBluetoothSco()

        if (!isBluetoothScoOn) return

        mStopScoTimers.postDelayed(object : Runnable {
            override fun run() {
                if (isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    mStopScoTimers.postDelayed(this, 1000)
                    return
                }
                onScoAudioDisconnected()
            }
        }, 1000)
    }

    /**
     * Stop the bluetooth sco route audio
     */
    fun stopScoAudio() {
        // Pending devices are downgraded before the pending device is cleared, so observers see
        // the downgraded states.
        resetConnectingDevice(true)
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")
        mStartScoTimers.removeCallbacksAndMessages(null)
        // The device currently carrying audio is reported as DEACTIVATING while SCO shuts down.
        bluetoothHeadset?.connectedDevices?.firstOrNull { bluetoothHeadset!!.isAudioConnected(it) }?.let { onRouterItemChangedObservers.onItemUpdated(it.toAudioOutputDevice(DEACTIVATING)) }
        stopScoTimer()
        // The router unlocks at once, even though the stop polling may still be running.
        state = IDLE
    }

    /**
     * When a routing failed, this method defines the new bluetooth connection status for this [bluetoothDevice]
     *
     * @return the updated [AudioOutputDevice.BLUETOOTH] device
     */
    private fun downGradeDeviceState(bluetoothDevice: BluetoothDevice): AudioOutputDevice.BLUETOOTH {
        // Precondition: bluetoothHeadset is not null. Order matters: audio connected with SCO on
        // gives DEACTIVATING, else profile-connected gives CONNECTED, else AVAILABLE.
        return bluetoothDevice.toAudioOutputDevice(if (bluetoothHeadset!!.isAudioConnected(bluetoothDevice) && isBluetoothScoOn) DEACTIVATING else if (bluetoothHeadset!!.connectedDevices.contains(bluetoothDevice)) CONNECTED else AVAILABLE)
    }

    /**
     * Reset the connecting device
     */
    private fun resetConnectingDevice(downgradeState: Boolean = false) {
        mStartScoTimers.removeCallbacksAndMessages(null)

        //Collect all the bluetooth devices that are disconnected now
        val disconnectedBluetoothDevices = bluetoothHeadset?.getDisconnectedBluetoothDevices() ?: listOf()

        // Observers get updates only when a downgrade is asked for and a routing was pending.
        // Otherwise only the pending device is cleared.
        if (downgradeState && connectingBluetoothDevice != null) (bluetoothHeadset?.connectedDevices?.plus(disconnectedBluetoothDevices) ?: listOf()).forEach { onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(it)) }

        connectingBluetoothDevice = null
    }

    /**
     * To call when the connecting device process fails
     */
    private fun connectingDeviceFailure(deviceState: AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus = DISCONNECTED) {
        // Dropping the proxy makes the next selectBluetoothAudioDevice fetch it again.
        bluetoothHeadset = null // bt disconnected remove the current sco proxy
        // With no pending device nothing is reported and the state stays as it is.
        connectingBluetoothDevice?.toAudioOutputDevice(deviceState)?.let {
            onRouterItemChangedObservers.onItemUpdated(it)
            if (connectingBluetoothDevice != null) onRouterItemChangedObservers.onItemConnectionFailed(it, Throwable("Bluetooth interface has been disabled."))
            state = IDLE
            resetConnectingDevice()
        }
    }

    /**
     * When a sco audio connected is triggered by the system, this method will be invoked to continue the sco
     * audio routing afterwards.
     */
    override fun onScoAudioConnected() {
        isBluetoothScoOn = true

        // remove old callback
        mStopScoTimers.removeCallbacksAndMessages(null)
        mStartScoTimers.removeCallbacksAndMessages(null)

        if (!isBluetoothScoOn) return
        // SCO came up with no routing pending, so it is torn down.
        if (connectingBluetoothDevice == null) {
            stopScoAudio()
            return
        }

        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")

        val connectedBluetoothDevice = bluetoothHeadset!!.connectedDevices!!.firstOrNull { bluetoothHeadset!!.isAudioConnected(it) }
        // SCO landed on a different device than requested. The request is reported failed with the
        // device still CONNECTED, and SCO is stopped.
        if (connectedBluetoothDevice != connectingBluetoothDevice) {
            if (connectingBluetoothDevice != null) onRouterItemChangedObservers.onItemConnectionFailed(connectingBluetoothDevice!!.toAudioOutputDevice(CONNECTED), Throwable("Unable to start sco audio through: ${connectingBluetoothDevice!!.name}"))
            stopScoAudio()
            return
        }
        connectedBluetoothDevice?.toAudioOutputDevice(PLAYING_AUDIO)?.let {
            onRouterItemChangedObservers.onItemUpdated(it)
            onRouterItemChangedObservers.onItemConnected(it)
        }
        // Success ends the routing and unlocks the router.
        state = IDLE
    }

    /**
     * When a sco audio disconnected is triggered by the system, this method will be invoked to continue the sco
     * audio routing afterwards.
     */
    override fun onScoAudioDisconnected() {
        isBluetoothScoOn = false

        // Both timers are cleared so a pending start poll cannot restart SCO by itself.
        mStopScoTimers.removeCallbacksAndMessages(null)
        mStartScoTimers.removeCallbacksAndMessages(null)

        //Collect all the bluetooth devices that are disconnected now
        val disconnectedBluetoothDevices = bluetoothHeadset?.getDisconnectedBluetoothDevices() ?: listOf()

        (bluetoothHeadset?.connectedDevices?.plus(disconnectedBluetoothDevices) ?: listOf())
            .filterNot { it == connectingBluetoothDevice }
            .forEach { onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(it)) }

        if (isBluetoothScoOn) return

        // No routing pending means the disconnect is final.
        if (connectingBluetoothDevice == null) {
            state = IDLE
            return
        }

        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")
        // SCO dropped during a routing, so the whole sequence restarts for the pending device.
        startScoAudio(connectingBluetoothDevice!!)
    }

    /**
     * Invoked when a device gets back connected, if it is the current [connectingBluetoothDevice]
     * set it to active bluetooth device
     *
     * @param bluetoothDevice the current [BluetoothDevice] for current event
     */
    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // Events for any device other than the pending one are ignored.
        val canStartSco = connectingBluetoothDevice != null && connectingBluetoothDevice == bluetoothDevice
        if (!canStartSco) return
        // Takes the event's instance, which is equal to the pending one, and resumes the sequence
        // from startScoAudio.
        connectingBluetoothDevice = bluetoothDevice
        startScoAudio(bluetoothDevice)
    }

    /**
     * Invoked when a device becomes active
     *
     * @param bluetoothDevice the current [BluetoothDevice] for current event
     */
    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        // Same rule as onBluetoothDeviceConnected: only the pending device continues the routing.
        val canStartSco = connectingBluetoothDevice != null && connectingBluetoothDevice == bluetoothDevice
        if (!canStartSco) return
        connectingBluetoothDevice = bluetoothDevice
        startScoAudio(bluetoothDevice)
    }

    /**
     * Invoked when a device gets disconnected
     *
     * @param bluetoothDevice the current [BluetoothDevice] for current event
     */
    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
    }
}
