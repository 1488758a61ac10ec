package com.privator.android_audiosession.router

/**
 * Observer to detect changes in the audio router item.
 */
interface OnRouterItemChangedObserver<T> {

    /**
     * Router item connecting call back.
     *
     * @param item the item that is connecting.
     */
    fun onItemConnecting(item: T)

    /**
     * Router item updated call back.
     *
     * @param item the item that was updated.
     */
    fun onItemUpdated(item: T)

    /**
     * Router item connected call back.
     *
     * @param item the item that is connected.
     */
    fun onItemConnected(item: T)

    /**
     * Router item connection failure call back.
     *
     * @param item the item that failed to connect.
     * @param error the error that caused the connection failure.
     */
    fun onItemConnectionFailed(item: T, error: Throwable)
}
