// Stand-in for com.privator.android_common (the maker's other library, not served here).
package com.privator.android_common.observer

import com.badoo.mobile.util.WeakHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

object ObserverFactory {

    /** A proxy of the collection interface [C], backed by a [BaseObserverCollection]. */
    inline fun <reified C : ObserverCollection<*>> createObserverCollection(mainHandler: WeakHandler, executor: Executor): C =
        Proxy.newProxyInstance(C::class.java.classLoader, arrayOf(C::class.java), BaseObserverCollection<Any?>(mainHandler, executor)) as C
}
