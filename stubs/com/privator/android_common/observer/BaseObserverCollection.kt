// Stand-in for com.privator.android_common (the maker's other library, not served here).
package com.privator.android_common.observer

import com.badoo.mobile.util.WeakHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * A collection of observers that is also the [InvocationHandler] behind a [java.lang.reflect.Proxy] of an
 * interface extending both [ObserverCollection] and the observers' interface: a collection method runs on
 * this collection, any other method is called on each observer in turn, synchronously on the caller's
 * thread. [mainHandler] and [executor] are taken as the callers give them; no call is moved onto them.
 */
class BaseObserverCollection<T>(
    private val mainHandler: WeakHandler,
    private val executor: Executor
) : ObserverCollection<T>, InvocationHandler {

    // A copy on write, so an observer may add or remove observers while it is being notified.
    private val observers = CopyOnWriteArrayList<T>()

    override fun add(observer: T) {
        observers.addIfAbsent(observer)
    }

    override fun remove(observer: T) {
        observers.remove(observer)
    }

    override fun clear() {
        observers.clear()
    }

    override fun forEach(action: (T) -> Unit) {
        observers.forEach(action)
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val arguments = args ?: emptyArray()
        try {
            if (method.declaringClass == ObserverCollection::class.java || method.declaringClass == Any::class.java)
                return method.invoke(this, *arguments)
            observers.forEach { method.invoke(it, *arguments) }
            return null
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
    }
}
