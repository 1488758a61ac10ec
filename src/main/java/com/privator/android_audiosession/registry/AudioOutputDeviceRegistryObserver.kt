package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * An [AudioOutputDeviceRegistry] observer which gets notified of any changes happening on discovered [AudioOutputDevice]s.
 */
interface AudioOutputDeviceRegistryObserver : RegistryObserver<AudioOutputDevice>
