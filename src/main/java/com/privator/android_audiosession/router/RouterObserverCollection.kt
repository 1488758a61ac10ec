/*
 * An observer collection that is itself an observer, so one call can notify its members.
 */
package com.privator.android_audiosession.router

import com.privator.android_common.observer.ObserverCollection

interface RouterObserverCollection<T> : ObserverCollection<OnRouterItemChangedObserver<T>>, OnRouterItemChangedObserver<T>
