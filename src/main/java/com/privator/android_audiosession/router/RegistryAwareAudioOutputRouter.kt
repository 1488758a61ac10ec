/*
 * Keeps an audio output device registry and an inner router in step, and picks devices
 * automatically. Events from the inner router are passed on to this router's observers and then
 * written back into the registry. Registry changes (add, update, remove, current change) go to the
 * RoutingStrategy. When the strategy names a device, it is looked up in the registry and routed.
 * Construction registers both observers and routes to NONE. dispose() unregisters from the
 * registry, disposes the inner router and stops the observer thread.
 */
package com.privator.android_audiosession.router

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistryObserver
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.ObserverFactory
import java.util.concurrent.Executors

internal class RegistryAwareAudioOutputRouter(
    private val registry: AudioOutputDeviceRegistry,
    private val audioOutputRouter: AudioOutputRouter<AudioOutputDevice>,
    private val routingStrategy: RoutingStrategy
) : AudioOutputRouter<AudioOutputDevice> {

    /**
     * Listens to the inner router; each event reaches outside observers before the registry is
     * touched.
     */
    private val internalOnRouterItemChangedObserver = object : OnRouterItemChangedObserver<AudioOutputDevice> {
        // True only while the fallback call below runs; it is reset to false once that call
        // returns.
        private var isRoutingFallback = false

        override fun onItemConnecting(item: AudioOutputDevice) {
            onRouterItemChangedObservers.onItemConnecting(item)
            registry.update(item)
        }

        override fun onItemConnected(item: AudioOutputDevice) {
            onRouterItemChangedObservers.onItemConnected(item)

            // The connected device becomes the registry's current item; it is not passed to
            // update().
            registry.currentItem = item
        }

        override fun onItemUpdated(item: AudioOutputDevice) {
            onRouterItemChangedObservers.onItemUpdated(item)
            registry.update(item)
        }

        override fun onItemConnectionFailed(item: AudioOutputDevice, error: Throwable) {
            onRouterItemChangedObservers.onItemConnectionFailed(item, error)

            // A fallback that is refused at once (another routing in progress) gets no fallback of
            // its own, else two refused devices would route to each other without end.
            if (isRoutingFallback) return
            isRoutingFallback = true
            // The failed device is given as both the removed and the current device. The strategy
            // therefore picks a replacement as if the active output had been unplugged; a null
            // answer means no fallback is routed.
            routingStrategy.onAudioOutputDeviceRemoved(
                removedAudioOutputDevice = item,
                currentAudioOutputDevice = item,
                availableOutputDevices = registry.items
            )?.let { automaticRoute(it) }
            isRoutingFallback = false
        }
    }

    // Shut down in dispose, so that routers made one per call leave no thread behind.
    private val observersExecutor = Executors.newSingleThreadExecutor()

    /**
     * Built with a main-looper handler and the single-thread executor above. The collection itself
     * implements OnRouterItemChangedObserver, so calling its methods passes an event on to the
     * added observers.
     */
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> =
        ObserverFactory.createObserverCollection<RouterObserverCollection<AudioOutputDevice>>(
            WeakHandler(Looper.getMainLooper()),
            observersExecutor
        )

    /**
     * Turns registry changes into strategy decisions; a null decision leaves routing as it is.
     */
    private val registryObserver = object : AudioOutputDeviceRegistryObserver {
        override fun onItemAdded(item: AudioOutputDevice) {
            routingStrategy.onAudioOutputDeviceAdded(
                addedAudioOutputDevice = item,
                currentAudioOutputDevice = registry.currentItem,
                availableOutputDevices = registry.items
            )?.let {
                automaticRoute(it)
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "RegistryAwareAudioOutputRouter.onItemAdded | added device on registry: ${item.name}, target device: ${it.name}")
            }
        }

        override fun onItemUpdated(item: AudioOutputDevice) {
            // While the current device is NONE, updates and removals cause no routing; otherwise
            // an update is handled exactly like an addition.
            if (registry.currentItem is AudioOutputDevice.NONE) return
            onItemAdded(item)
        }

        override fun onItemRemoved(item: AudioOutputDevice) {
            if (registry.currentItem is AudioOutputDevice.NONE) return

            routingStrategy.onAudioOutputDeviceRemoved(
                removedAudioOutputDevice = item,
                currentAudioOutputDevice = registry.currentItem,
                availableOutputDevices = registry.items
            )?.let {
                automaticRoute(it)
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "RegistryAwareAudioOutputRouter.onItemRemoved | removed device from registry: ${item.name}, target device: ${it.name}")
            }
        }

        override fun onCurrentItemChanged(item: AudioOutputDevice?) {
            // A change counts as user-made when it matches the last device passed to route().
            // Example: after route(headset), a current change to headset gives true; a later
            // automatic switch to speaker gives false. Before any route() call, a null current
            // item equals the null field, so that case also gives true.
            val isUserChanged = userChangedAudioOutputDevice == item

            routingStrategy.onAudioOutputDeviceChanged(
                currentAudioOutputDevice = item,
                isUserChanged = isUserChanged,
                availableOutputDevices = registry.items
            )?.let {
                automaticRoute(it)
                AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "RegistryAwareAudioOutputRouter.onCurrentItemChanged | current device changed from registry: ${item?.name}, target device: ${it.name}")
            }
        }
    }

    /**
     * Set only by route(); automatic and initial routing leave it unchanged, so it holds the last
     * explicit request.
     */
    var userChangedAudioOutputDevice: AudioOutputDevice? = null

    init {
        registry.addObserver(registryObserver)
        audioOutputRouter.addObserver(internalOnRouterItemChangedObserver)
        // The first route goes through internalRoute, so NONE is not recorded as a user choice.
        internalRoute(AudioOutputDevice.NONE())
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }

    // Routes to the registry's device of the same type and name, if present
    private fun automaticRoute(audioOutputDevice: AudioOutputDevice) {
        // The match is by class and name rather than equality, so the registry's own instance is
        // routed. A target with no match in the registry is silently dropped.
        registry.items.firstOrNull { it::class == audioOutputDevice::class && audioOutputDevice.name == it.name }?.let { internalRoute(it) }
    }

    override fun route(item: AudioOutputDevice) {
        // Recorded before routing, so the current-item change this route causes is seen as
        // user-made.
        userChangedAudioOutputDevice = item
        internalRoute(item)
    }

    private fun internalRoute(item: AudioOutputDevice) {
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "RegistryAwareAudioOutputRouter.route | routing item ${item.name}")
        audioOutputRouter.route(item)
    }

    override fun dispose() {
        registry.removeObserver(registryObserver)
        // This router owns the inner router and disposes it with itself.
        audioOutputRouter.dispose()
        observersExecutor.shutdown()
    }
}
