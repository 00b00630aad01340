package io.cloudx.sdk.internal.telemetry

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Caches a crash telemetry payload before process death and sends it on the next process launch.
 */
internal class CrashTelemetryTracker(
    private val sdkBlock: SDKBlock,
    configPayload: String,
    endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker")
) {
    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    @Volatile
    private var configPayload: String = configPayload

    @Volatile
    private var endpointUrl: String? = endpointUrl

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateEndpoint(endpointUrl: String?) {
        this.endpointUrl = endpointUrl
    }

    /**
     * Persists the crash payload synchronously so it survives process death before
     * the next launch picks it up via [sendPendingCrash].
     */
    @SuppressLint("ApplySharedPref")
    fun cacheCrash(message: String, stackTrace: String) {
        val json = JSONObject().apply {
            put("header", newTelemetryHeader(clientTrustedTimestamp = trustedClock.now()))
            put("sdk", sdkBlock.toJson())
            // An empty config payload leaves the key out of the JSON entirely instead of writing
            // an empty string.
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("message", message)
            put("stackTrace", stackTrace)
        }
        // commit() rather than apply() so the write lands on disk before the crashing process
        // dies; apply() could lose the cached crash.
        prefs.edit().putString(KEY_PENDING_CRASH, json.toString()).commit()
        logger.d("Crash cached for next launch: $message")
    }

    /**
     * Sends the pending crash payload if one was cached during the previous process.
     *
     * Fire-and-forget: the cached blob is removed before the send, a corrupt cache is
     * discarded here (so it never crashes [launch]), and the result is logged but never retried.
     */
    fun sendPendingCrash() {
        // With no endpoint the cached crash is left in place, untouched, for a later launch that
        // has one.
        val endpoint = endpointUrl ?: return
        val payloadStr = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The cached blob is removed before the send starts, so a failed or interrupted send never
        // causes a second send on a later launch.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()

        logger.d("Found pending crash, sending telemetry")

        // The send runs on the tracker's own scope, so this method returns at once and callers
        // never see the result.
        scope.launch {
            // Parsing runs inside the launched coroutine, so a malformed cache is discarded and
            // logged here instead of throwing on the caller's thread.
            val payload = runCatching { JSONObject(payloadStr) }.getOrElse {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }

            when (val result = api.post(endpoint, payload)) {
                is CXResult.Success -> logger.d("Crash telemetry sent successfully")
                is CXResult.Failure -> logger.w(
                    "Crash telemetry send failed: ${result.error.formattedMessage}"
                )
            }
        }
    }

    companion object {
        /**
         * Cached crashes live in their own private preferences file, separate from other stores.
         */
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            configPayload: String,
            endpointUrl: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock
        ) = CrashTelemetryTracker(
            sdkBlock = sdkBlock,
            configPayload = configPayload,
            endpointUrl = endpointUrl,
            api = api,
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            trustedClock = trustedClock
        )
    }
}
