package com.privator.android_audiosession.registry

/**
 * An observer for changes in an observable registry.
 */
interface RegistryObserver<T> {

    /**
     * Called when an item is added to the registry.
     *
     * @param item The item that was added.
     */
    fun onItemAdded(item: T)

    /**
     * Called when an item is updated in the registry.
     *
     * @param item The item that was updated.
     */
    fun onItemUpdated(item: T)

    /**
     * Called when an item is removed from the registry.
     *
     * @param item The item that was removed.
     */
    fun onItemRemoved(item: T)

    /**
     * Called when the current item changes in the registry.
     *
     * @param item The new item that is now current.
     */
    fun onCurrentItemChanged(item: T?)
}
