package com.privator.android_audiosession.bluetooth

/**
 * Class that represent the current bluetooth module state
 */
enum class BluetoothModuleState {

    /**
     * First state of the [BluetoothModule]
     */
    UNINITIALIZED,

    /**
     * When [BluetoothModule] has been initialized
     */
    RUNNING
}
