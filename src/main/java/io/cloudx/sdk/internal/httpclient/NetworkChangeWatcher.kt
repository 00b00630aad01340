package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fires [onChange] when the default network switches while the watcher is registered.
 * API 24+ only; a no-op on older versions or without a [connectivityManager].
 *
 *
 * [onChange] is **not** invoked for the initial default-network callback delivery.
 *
 *
 * Usually obtained via [forContext].
 */
internal class NetworkChangeWatcher(
    private val connectivityManager: ConnectivityManager?,
    private val onChange: () -> Unit,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("NetworkChangeWatcher")
    private val registered = AtomicBoolean(false)

    /**
     * The last default network reported as available. Used to distinguish the initial delivery
     * and repeated deliveries from a real default-network switch.
     */
    @Volatile
    private var currentNetwork: Network? = null

    @Volatile
    private var initialDelivered: Boolean = false

    internal val callback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val previous = currentNetwork
                currentNetwork = network
                // The first delivery only records the network, and a repeat for the same network
                // is ignored; onChange fires only for a different network after that.
                val switchedFromExisting = initialDelivered && previous != network
                initialDelivered = true
                if (switchedFromExisting) {
                    onChange()
                }
            }

            override fun onLost(network: Network) {
                // Only clears when the lost network is the tracked one, so a late loss of an old
                // network does not erase the new default.
                if (currentNetwork == network) {
                    currentNetwork = null
                }
            }
        }

    /**
     * Starts observing. Idempotent; registration needs [Build.VERSION_CODES.N] and is guarded
     * against platform refusal.
     */
    fun start() {
        val cm = connectivityManager ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        // The flag is set before registering so concurrent calls register at most once; it is
        // reset on failure so start can be retried.
        if (!registered.compareAndSet(false, true)) return
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // SecurityException or a platform refusal — observation is best-effort, never fatal.
            registered.set(false)
            logger.d("Network change callback unavailable: $e")
        }
    }

    companion object {
        fun forContext(context: Context, onChange: () -> Unit): NetworkChangeWatcher {
            // The application context avoids holding an Activity; a missing service yields a null
            // manager, which makes start a no-op.
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return NetworkChangeWatcher(cm, onChange)
        }
    }
}
