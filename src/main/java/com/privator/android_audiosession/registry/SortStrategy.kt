package com.privator.android_audiosession.registry

/**
 * A strategy for sorting a list of items in an observable registry.
 *
 * @param T The type of items in the registry.
 */
interface SortStrategy<T> {

    /**
     * Sorts the given list of items.
     *
     * @param items The list of items to sort.
     */
    fun sort(items: MutableList<T>)
}
