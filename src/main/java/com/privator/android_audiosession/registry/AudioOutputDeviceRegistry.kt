package com.privator.android_audiosession.registry

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/** Base AudioOutputDevice registry class. It registers [AudioOutputDevice]s as discovered and exposes them. */
class AudioOutputDeviceRegistry : Registry<AudioOutputDevice> {

    // Proxy the observer collection
    override val observersCollection: RegistryObserverCollection =
        Proxy.newProxyInstance(
            RegistryObserverCollection::class.java.classLoader,
            arrayOf(RegistryObserverCollection::class.java),
            BaseObserverCollection<RegistryObserver<AudioOutputDevice>>(
                mainHandler = WeakHandler(Looper.getMainLooper()),
                executor = Executors.newSingleThreadExecutor()
            )
        ) as RegistryObserverCollection

    /**
     * Kept sorted by the current sort strategy after every insertion; identifiers are unique
     * within it.
     */
    private val mutableAudioOutputDeviceList: MutableList<AudioOutputDevice> = mutableListOf()

    /**
     * Returns a snapshot copy, so callers never see or change the live list.
     */
    override val items: List<AudioOutputDevice>
        get() = mutableAudioOutputDeviceList.toList()

    override var sortStrategy: SortStrategy<AudioOutputDevice>? = null

    override var currentItem: AudioOutputDevice? = null
        set(value) {
            val old = field
            // Null is ignored and leaves the current item unchanged.
            value ?: return
            // Refreshes the stored entry with this device's data, such as battery level, even when
            // the current item does not change.
            update(value)
            if (old == value) return
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.currentItem | setting current item $value...")
            // Observers are notified before the field is assigned, so reading currentItem inside
            // the callback still returns the old device.
            observersCollection.onCurrentItemChanged(value)
            field = value
        }

    /**
     * Add an [AudioOutputDevice] to the list and notifies observers.
     * @param audioOutputDevice The [AudioOutputDevice] to be added.
     */
    override fun add(audioOutputDevice: AudioOutputDevice) {
        // Update runs first: when it succeeds the device is already re-inserted, so the add below
        // returns false and only onItemUpdated fires, never onItemAdded.
        val isUpdated = update(audioOutputDevice)

        if (!isUpdated && mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } != null) return

        val isAdded = addAudioOutputDeviceToListAndSort(audioOutputDevice)
        if (!isAdded) return

        observersCollection.onItemAdded(audioOutputDevice)
    }

    /**
     * Add an [AudioOutputDevice] to the list and sort audio output devices.
     * @param audioOutputDevice The [AudioOutputDevice] to be added.
     */
    private fun addAudioOutputDeviceToListAndSort(audioOutputDevice: AudioOutputDevice): Boolean {
        // Duplicate guard by identifier, independent of object equality.
        if (mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } != null) return false
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.add | adding item ${audioOutputDevice.name}...")
        mutableAudioOutputDeviceList.add(audioOutputDevice)
        sort()
        return true
    }

    /**
     * Removes an [AudioOutputDevice] to the list and notifies observers.
     * @param audioOutputDevice The [AudioOutputDevice] to be removed.
     */
    override fun remove(audioOutputDevice: AudioOutputDevice) {
        val foundAudioOutputDevice = mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } ?: return
        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.remove | removing item ${audioOutputDevice.name}...")
        mutableAudioOutputDeviceList.remove(foundAudioOutputDevice)
        // Observers receive the argument, not the stored instance that was removed.
        observersCollection.onItemRemoved(audioOutputDevice)
    }

    /**
     * Updates an [AudioOutputDevice] to the list and notifies observers.
     * Only [BLUETOOTH] devices are updated; a missing battery level keeps the previous one.
     * @param audioOutputDevice The [AudioOutputDevice] to be updated.
     */
    override fun update(audioOutputDevice: AudioOutputDevice): Boolean {
        val oldAudioOutputDevice: AudioOutputDevice =
            mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } ?: return false

        // Non-Bluetooth entries are never replaced here; add then treats them as already present.
        if (oldAudioOutputDevice !is BLUETOOTH) return false

        if (audioOutputDevice is BLUETOOTH && !oldAudioOutputDevice.hasChanged(audioOutputDevice)) return false

        AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.update | updating item ${audioOutputDevice.name}...")
        // Removed and re-added so the list is sorted again, for example if the name changed.
        mutableAudioOutputDeviceList.removeAt(mutableAudioOutputDeviceList.indexOf(oldAudioOutputDevice))
        (audioOutputDevice as BLUETOOTH).batteryLevel = audioOutputDevice.batteryLevel ?: oldAudioOutputDevice.batteryLevel
        addAudioOutputDeviceToListAndSort(audioOutputDevice)
        observersCollection.onItemUpdated(audioOutputDevice)
        return true
    }

    override fun clear() {
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.clear | clearing items...")
        // Iterates over a copy so removals do not disturb the iteration; each device is reported
        // as removed.
        mutableAudioOutputDeviceList.toList().forEach { device ->
            mutableAudioOutputDeviceList.remove(device)
            observersCollection.forEach { it.onItemRemoved(device) }
        }
    }

    /**
     * Add a [RegistryObserver] which receives notifications when [AudioOutputDevice]s are discovered or lost.
     * @param observer The [RegistryObserver] to be added.
     */
    override fun addObserver(observer: RegistryObserver<AudioOutputDevice>) {
        observersCollection.add(observer)
    }

    /**
     * Remove a [RegistryObserver] which receives notifications when [AudioOutputDevice]s are discovered or lost.
     * @param observer The [RegistryObserver] to be removed.
     */
    override fun removeObserver(observer: RegistryObserver<AudioOutputDevice>) {
        observersCollection.remove(observer)
    }


    /**
     * Sort the list of output devices based on the actual strategy.
     */
    override fun sort() {
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.sort | sorting items...")
        // The default strategy is created lazily and then kept, so later sorts reuse it.
        if (sortStrategy == null) setDefaultSortStrategy()
        sortStrategy!!.sort(mutableAudioOutputDeviceList)
    }

    /** Sets the default [AudioOutputDeviceRegistrySortStrategy], which sorts the devices by name. */
    private fun setDefaultSortStrategy() {
        sortStrategy = object : AudioOutputDeviceRegistrySortStrategy {

            override fun sort(items: MutableList<AudioOutputDevice>) {
                AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "AudioOutputDeviceRegistry.sort | sorting items with default strategy...")
                // Null names sort as an empty string, so unnamed devices come first.
                items.sortBy { it.name ?: "" }
            }
        }
    }
}
