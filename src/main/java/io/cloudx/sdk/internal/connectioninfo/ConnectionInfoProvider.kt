/*
 * Describes the device's current network connection. getConnectionInfo reads the active network's
 * capabilities, maps its transport to a ConnectionType and adds the metered flag. For a cellular
 * transport, cellularGeneration asks the telephony service for the data network type and groups it
 * into 2G through 5G. A missing service or a SecurityException degrades to null or MobileUnknown
 * instead of throwing.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Reads the active network from [ConnectivityManager] (ACCESS_NETWORK_STATE); the cellular
 * generation comes from [TelephonyManager] where the app may read it.
 */
internal class ConnectionInfoProvider(private val context: Context) {

    /**
     * Looked up again on every access rather than cached.
     */
    private val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** Null when there is no active network or it cannot be read. */
    fun getConnectionInfo(): ConnectionInfo? = try {
        val manager = connectivityManager ?: return null
        // No active network, or no capabilities for it, gives null.
        val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities)
        capabilities?.let {
            // isMetered comes from the manager's active-network flag, read separately from the
            // capabilities.
            ConnectionInfo(
                type = it.toConnectionType(),
                isMetered = manager.isActiveNetworkMetered,
            )
        }
    } catch (e: SecurityException) {
        null
    }

    private fun NetworkCapabilities.toConnectionType(): ConnectionType = when {
        // Order decides for a network with several transports: Ethernet wins over Wi-Fi, which
        // wins over cellular, and any other transport maps to Unknown.
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.Ethernet
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> cellularGeneration()
        else -> ConnectionType.Unknown
    }

    @Suppress("DEPRECATION", "MissingPermission")
    private fun cellularGeneration(): ConnectionType {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return ConnectionType.MobileUnknown
        // Reading the data network type needs READ_PHONE_STATE on API 24+.
        val networkType = try {
            telephony.dataNetworkType
        } catch (e: SecurityException) {
            // Without the permission the generation is reported as unknown rather than as an
            // error.
            return ConnectionType.MobileUnknown
        }
        return when (networkType) {
            // Each group lists the TelephonyManager constants for one generation; any constant not
            // listed is MobileUnknown.
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> ConnectionType.Mobile2g

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> ConnectionType.Mobile3g

            // IWLAN is grouped with LTE as Mobile4g.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> ConnectionType.Mobile4g

            TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.Mobile5g
            else -> ConnectionType.MobileUnknown
        }
    }

    companion object {
        /**
         * instance delegates to this ContextSingleton, whose factory builds a provider from the
         * context it is given.
         */
        private val singleton = ContextSingleton { ConnectionInfoProvider(it) }

        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}
