package com.privator.android_audiosession.session

import android.content.Context
import android.media.AudioManager
import com.privator.android_audiosession.extensions.checkAudioPermissions
import com.privator.android_audiosession.extensions.hasEarpiece
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAudioOutputMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothNearbyDisconnectedAudioOutputMonitor
import com.privator.android_audiosession.monitor.wired_headset.WiredHeadsetAudioOutputMonitor
import com.privator.android_audiosession.registry.AudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.BluetoothAudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.BluetoothDeviceBatteryLevelRegistryUpdater
import com.privator.android_audiosession.registry.ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy
import com.privator.android_audiosession.router.DefaultAudioOutputRouter
import com.privator.android_audiosession.router.RegistryAwareAudioOutputRouter
import com.privator.android_audiosession.router.RoutingStrategy
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * The audio call session: lists the phone's audio outputs in [audioOutputDeviceRegistry] and routes the
 * call audio to one of them, by hand ([route]) or by the routing strategy given to [start].
 */
class AudioCallSession private constructor() {

    /**
     * Receives the library's log lines; none are written while it is null.
     */
    var logger: AudioCallSessionLogger? = null

    /**
     * The audio outputs, sorted external first, and the one the call audio goes to: a new registry for
     * each start, so that a session starts with no current device.
     */
    var audioOutputDeviceRegistry = AudioOutputDeviceRegistry()
        private set

    /**
     * The device the call audio goes to.
     */
    val currentAudioOutputDevice: AudioOutputDevice?
        get() = audioOutputDeviceRegistry.currentItem

    private var router: RegistryAwareAudioOutputRouter? = null
    private var monitors: List<AudioOutputDeviceMonitor<*>> = emptyList()
    private var registryUpdaters: List<AudioOutputDeviceMonitorRegistryUpdater<*>> = emptyList()
    private var batteryLevelRegistryUpdater: BluetoothDeviceBatteryLevelRegistryUpdater? = null

    /**
     * Starts the session; a started session is left as it is.
     *
     * @throws RuntimeException when the app lacks a permission the session needs, with the manifest lines
     * to add
     */
    fun start(context: Context, routingStrategy: RoutingStrategy) {
        val applicationContext = context.applicationContext
        applicationContext.checkAudioPermissions()
        if (router != null) return
        logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioCallSession.start | starting session...")

        audioOutputDeviceRegistry = AudioOutputDeviceRegistry()
        audioOutputDeviceRegistry.sortStrategy = ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy()
        router = RegistryAwareAudioOutputRouter(audioOutputDeviceRegistry, DefaultAudioOutputRouter(applicationContext), routingStrategy)
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The strategy's default is added first: the first device added is routed to (or to one of the
        // default's kind, where listed) and that route stays as the others are added.
        listOfNotNull(AudioOutputDevice.LOUDSPEAKER(), AudioOutputDevice.EARPIECE().takeIf { audioManager.hasEarpiece() })
            .sortedByDescending { it == routingStrategy.defaultAudioOutputDevice }
            .forEach { audioOutputDeviceRegistry.add(it) }

        val wiredHeadsetMonitor = WiredHeadsetAudioOutputMonitor(applicationContext)
        val bluetoothMonitor = BluetoothAudioOutputMonitor(applicationContext)
        val nearbyMonitor = BluetoothNearbyDisconnectedAudioOutputMonitor(applicationContext)
        monitors = listOf(wiredHeadsetMonitor, bluetoothMonitor, nearbyMonitor)
        registryUpdaters = listOf(
            AudioOutputDeviceMonitorRegistryUpdater(wiredHeadsetMonitor, audioOutputDeviceRegistry),
            BluetoothAudioOutputDeviceMonitorRegistryUpdater(bluetoothMonitor, audioOutputDeviceRegistry, routingStrategy),
            AudioOutputDeviceMonitorRegistryUpdater(nearbyMonitor, audioOutputDeviceRegistry)
        )
        registryUpdaters.forEach { it.bind() }
        monitors.forEach { it.start() }
        batteryLevelRegistryUpdater = BluetoothDeviceBatteryLevelRegistryUpdater(applicationContext, audioOutputDeviceRegistry).apply { bind() }
    }

    /**
     * Routes the call audio to [device], as the user's choice.
     */
    fun route(device: AudioOutputDevice) {
        router?.route(device)
    }

    /**
     * Stops the session: its receivers and monitors stop, and the registry is emptied.
     */
    fun stop() {
        val startedRouter = router ?: return
        logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioCallSession.stop | stopping session...")
        // Unbound and disposed first, so that nothing reported while the monitors stop reaches the
        // registry or routes again.
        registryUpdaters.forEach { it.unbind() }
        startedRouter.dispose()
        batteryLevelRegistryUpdater?.unbind()
        monitors.forEach { it.stop() }
        audioOutputDeviceRegistry.clear()
        router = null
        batteryLevelRegistryUpdater = null
        registryUpdaters = emptyList()
        monitors = emptyList()
    }

    companion object {
        @JvmField
        val instance = AudioCallSession()
    }
}
