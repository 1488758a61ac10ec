package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * Provides access to [BluetoothHeadset]
 *
 * @param applicationContext the application context
 * @param bluetoothAdapter the bluetooth adapter, null if the current device has no bluetooth
 * @param listener a [BluetoothHeadsetProfileProviderRequestListener]
 */
class BluetoothHeadsetProfileProvider(
    private val applicationContext: Context,
    val listener: BluetoothHeadsetProfileProviderRequestListener,
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
) {

    /**
     * The headset profile provider
     */
    internal var bluetoothHeadSet: BluetoothHeadset? = null

    /**
     * Only callbacks for the HEADSET profile are acted on; other profiles are ignored in both
     * methods.
     */
    internal var bluetoothServiceListener: BluetoothProfile.ServiceListener? = object : BluetoothProfile.ServiceListener {

        /**
         * Callback invoked when bluetooth profile is connected
         *
         * @param profile the profile type
         * @param proxy the profile proxy
         */
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (profile != BluetoothProfile.HEADSET)
                return

            // Cached so later getHeadsetProfileProxy calls answer at once without binding a new
            // proxy.
            bluetoothHeadSet = proxy as? BluetoothHeadset
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothHeadsetProfileProvider.onServiceConnected | bluetooth headset profile retrieved...")
            listener.onBluetoothHeadsetProfileAvailable(bluetoothHeadSet!!)
        }

        /**
         * Callback invoked when bluetooth profile is disconnected
         *
         * @param profile the profile type
         */
        override fun onServiceDisconnected(profile: Int) {
            if (profile != BluetoothProfile.HEADSET)
                return

            // The listener is told only if a proxy had been cached; the field is then cleared so
            // the next request binds again.
            if (bluetoothHeadSet != null) listener.onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet!!)
            AudioCallSession.instance.logger?.debug(AudioCallSessionLogger.AUDIO, message = "BluetoothHeadsetProfileProvider.onServiceDisconnected | bluetooth headset profile disconnected...")
            bluetoothHeadSet = null
        }
    }

    /**
     * Gets the headset profile proxy.
     *
     * If bluetooth profile is != null, the Callback [BluetoothHeadsetProfileProviderRequestListener.onBluetoothHeadsetProfileAvailable]
     * will be called with the headset profile, otherwise if bluetooth is not available the Callback [BluetoothHeadsetProfileProviderRequestListener.onBluetoothHeadsetProfileUnavailable]
     * will be called
     */
    fun getHeadsetProfileProxy() {
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "BluetoothHeadsetProfileProvider.getHeadsetProfileProxy | retrieving bluetooth headset profile...")
        // A cached proxy is handed back synchronously.
        if (bluetoothHeadSet != null) {
            listener.onBluetoothHeadsetProfileAvailable(bluetoothHeadSet!!)
        } else {
            disposeHeadsetProfileProxy()
            // A null or disabled adapter gives false; true only means the bind started, and the
            // proxy arrives later in onServiceConnected.
            val isProxyAvailable =
                bluetoothAdapter
                    ?.takeIf { it.isEnabled }
                    ?.getProfileProxy(
                        applicationContext.applicationContext,
                        bluetoothServiceListener,
                        BluetoothProfile.HEADSET
                    ) ?: false
            // Failure is reported synchronously here, while success comes later through the
            // service listener.
            if (!isProxyAvailable) listener.onBluetoothHeadsetProfileUnavailable()
        }
    }


    /**
     * Closes any existing headset profile proxy
     */
    fun disposeHeadsetProfileProxy() {
        if (bluetoothHeadSet == null) return
        bluetoothAdapter!!.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadSet)
        // Cleared so the next getHeadsetProfileProxy call requests a fresh proxy.
        bluetoothHeadSet = null
    }
}
