// Stand-in for com.privator.android_common (the maker's other library, not served here): the observer
// collection that this library's monitors, routers and registry hand their events to.
package com.privator.android_common.observer

interface ObserverCollection<T> {

    fun add(observer: T)

    fun remove(observer: T)

    fun clear()

    fun forEach(action: (T) -> Unit)
}
