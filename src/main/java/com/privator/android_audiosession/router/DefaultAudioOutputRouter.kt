/*
 * Switches call audio between Bluetooth and built-in outputs and passes connection progress to
 * registered observers. Bluetooth requests go to a nested Bluetooth router, and a listener
 * forwards its callbacks and records the connected device. Other outputs stop SCO audio, set the
 * speakerphone flag directly and report connecting, then connected, on their own. Both paths share
 * currentDevice, which lets route skip a request for the device already in use. dispose clears the
 * observers, disposes the Bluetooth router and stops the observer thread.
 */
package com.privator.android_audiosession.router

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

internal class DefaultAudioOutputRouter(applicationContext: Context) : AudioOutputRouter<AudioOutputDevice> {
    // Shut down in dispose, so that routers made one per call leave no thread behind.
    private val observersExecutor = Executors.newSingleThreadExecutor()

    // proxy forwarding each observer call to all registered observers
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(WeakHandler(Looper.getMainLooper()), observersExecutor)
        ) as RouterObserverCollection<AudioOutputDevice>

    private val audioManager: AudioManager = applicationContext.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds the last device reported as connected; it is null while a Bluetooth connection is
     * pending.
     */
    private var currentDevice: AudioOutputDevice? = null
    private val bluetoothOnRouterItemChangedListener = object : OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH> {
        override fun onItemConnecting(item: AudioOutputDevice.BLUETOOTH) { onRouterItemChangedObservers.onItemConnecting(item) }

        override fun onItemConnected(item: AudioOutputDevice.BLUETOOTH) {
            // This is set only when the Bluetooth router confirms the connection, so route cannot
            // skip a Bluetooth request that never connected.
            currentDevice = item
            onRouterItemChangedObservers.onItemConnected(item)
        }

        override fun onItemConnectionFailed(item: AudioOutputDevice.BLUETOOTH, error: Throwable) { onRouterItemChangedObservers.onItemConnectionFailed(item, error) }

        override fun onItemUpdated(item: AudioOutputDevice.BLUETOOTH) { onRouterItemChangedObservers.onItemUpdated(item) }
    }

    /**
     * The listener is registered at construction, so Bluetooth events reach this router's
     * observers from the start.
     */
    internal val bluetoothAudioOutputRouter = BluetoothAudioOutputRouter(applicationContext).apply { addObserver(bluetoothOnRouterItemChangedListener) }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }

    override fun route(item: AudioOutputDevice) {
        // This check relies on AudioOutputDevice equality: asking again for the current device
        // does nothing and notifies no one.
        if (currentDevice == item) return

        AudioCallSession.instance.logger?.debug(
            AudioCallSessionLogger.AUDIO,
            message = "AudioOutputRouter.route | Internal setting audio device: $item"
        )

        if (item is AudioOutputDevice.BLUETOOTH) {
            // This is cleared before delegating, so a later route to this device is not skipped
            // before onItemConnected sets it.
            currentDevice = null
            bluetoothAudioOutputRouter.route(item)
        } else {
            // SCO audio is stopped before switching to a non-Bluetooth output.
            bluetoothAudioOutputRouter.stopScoAudio()
            onRouterItemChangedObservers.onItemConnecting(item)
            // NONE leaves the speakerphone flag as it is; LOUDSPEAKER turns it on, and EARPIECE or
            // WIRED_HEADSET turn it off.
            if (item !is AudioOutputDevice.NONE) audioManager.isSpeakerphoneOn = item is AudioOutputDevice.LOUDSPEAKER
            currentDevice = item
            onRouterItemChangedObservers.onItemConnected(item)
        }
    }

    override fun dispose() {
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioOutputRouter.dispose | disposing router...")
        onRouterItemChangedObservers.clear()
        bluetoothAudioOutputRouter.dispose()
        observersExecutor.shutdown()
    }
}
