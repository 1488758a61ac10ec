/*
 * Routes items of type T and reports each routing step to observers added to it.
 */
package com.privator.android_audiosession.router

interface Router<T> {

    val onRouterItemChangedObservers: RouterObserverCollection<T>

    fun route(item: T)

    fun addObserver(observer: OnRouterItemChangedObserver<T>)

    fun removeObserver(observer: OnRouterItemChangedObserver<T>)
}
