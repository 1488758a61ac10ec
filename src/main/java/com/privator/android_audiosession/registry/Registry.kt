package com.privator.android_audiosession.registry

import com.privator.android_common.observer.ObserverCollection

/**
 * A Registry of observable items.
 *
 * @param T The type of items in the registry.
 */
internal interface Registry<T> {

    /**
     * The list of items in the registry.
     */
    val items: List<T>

    /**
     * The current item in the registry.
     */
    var currentItem: T?

    /**
     * The observers collection.
     */
    val observersCollection: ObserverCollection<RegistryObserver<T>>

    /**
     * Adds an ObservableRegistryElement to the registry.
     *
     * @param audioOutputDevice The item to add.
     */
    fun add(audioOutputDevice: T)

    /**
     * Removes an ObservableRegistryElement from the registry.
     *
     * @param audioOutputDevice The item to remove.
     */
    fun remove(audioOutputDevice: T)

    /**
     * Updates an ObservableRegistryElement in the registry.
     *
     * @param audioOutputDevice The item to update.
     */
    fun update(audioOutputDevice: T): Boolean

    /**
     * Adds an observer to the registry observers collection.
     *
     * @param observer the observer
     */
    fun addObserver(observer: RegistryObserver<T>)

    /**
     * Removes an observer from the registry observers collection.
     *
     * @param observer the observer
     */
    fun removeObserver(observer: RegistryObserver<T>)

    /**
     * Removes all items from the registry.
     */
    fun clear()

    /**
     * The strategy used for sorting the items in the registry.
     */
    var sortStrategy: SortStrategy<T>?

    /**
     * Sorts the items in the registry using the current sort strategy. If no sort strategy is set, no action is taken.
     */
    fun sort()
}
