package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

/** Interface applied to [AudioOutputDevice] registry to sort objects based on a certain output devices strategy. */
interface AudioOutputDeviceRegistrySortStrategy : SortStrategy<AudioOutputDevice>
