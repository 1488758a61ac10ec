/*
 * The state an AudioOutputDeviceMonitor reports: RUNNING or STOPPED.
 */
package com.privator.android_audiosession.monitor

enum class AudioOutputDeviceMonitorState { RUNNING, STOPPED }
