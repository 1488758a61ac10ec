package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_common.observer.ObserverCollection

/**
 * A collection of observers for changes in an observable registry.
 */
interface RegistryObserverCollection : ObserverCollection<RegistryObserver<AudioOutputDevice>>, RegistryObserver<AudioOutputDevice>
