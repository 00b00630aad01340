package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Observes IAB TCF / USP / GPP changes in SharedPreferences and CloudX manual privacy flags, then
 * pushes a CXPrivacySettings snapshot to every discovered (or overridden) adapter and mediator
 * privacy handler.
 */
internal class PrivacyForwarder(
    internal val context: Context,
    // Injectable for tests.
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    private val mediatorNames: Set<String> = emptySet(),
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    overrideMediatorHandlers: Map<String, CloudXMediatorPrivacyHandler>? = null,
    // Injectable for tests — each handler update runs on this dispatcher.
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Injectable for tests — scope for pushes triggered by privacy change listeners.
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {

    internal val logger = CXLogger.forComponent("PrivacyForwarder")

    // Serializes pushes so each one resolves and delivers its snapshot before the next starts.
    private val pushMutex = Mutex()

    companion object {
        // IAB TCF/USP/GPP storage keys whose changes trigger a privacy push.
        internal val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
        )
    }

    /**
     * Lazy so class loading and reflection run on the first push, not at construction; the map is
     * then fixed for this instance.
     */
    private val adapterHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // An override map, even an empty one, replaces discovery entirely.
        overrideHandlers ?: discoverAdapterHandlers()
    }

    private val mediatorHandlers: Map<String, CloudXMediatorPrivacyHandler> by lazy {
        overrideMediatorHandlers ?: discoverMediatorHandlers()
    }

    /**
     * Fires for any key in the IAB preferences file; only the listed privacy keys trigger a push,
     * and a null key (preferences cleared) never matches.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing privacy")
            pushPrivacyAsync()
        }
    }

    /** Push the freshly-resolved snapshot to all adapter and mediator handlers in parallel, blocking until all have been called. */
    fun pushPrivacy() {
        // Blocks the calling thread until every handler has returned or failed; handlers
        // themselves run on the dispatcher.
        runBlocking { pushMutex.withLock { pushToAllHandlers() } }
    }

    private fun pushPrivacyAsync() {
        // Listener-triggered pushes do not block the preference writer; pushes run one at a time,
        // so the last one to run delivers the latest snapshot.
        listenerScope.launch { pushMutex.withLock { pushToAllHandlers() } }
    }

    /**
     * coroutineScope makes the caller wait for every handler; the per-handler catch keeps one
     * failure from cancelling its siblings.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        // Resolved once per push, so every handler in this round sees the same snapshot even if
        // preferences change mid-push.
        val settings = CXPrivacySettings(
            resolveHasUserConsent(),
            resolveIsDoNotSell(),
            ManualPrivacyState.hasUserConsent,
            ManualPrivacyState.isDoNotSell,
        )
        logger.d(
            "Pushing privacy to ${adapterHandlers.size} adapters and ${mediatorHandlers.size} mediators: $settings"
        )
        // Each handler runs in its own coroutine; a failing handler is logged so the others still get the update.
        val adapterAsync = adapterHandlers.map { (network, handler) ->
            async(dispatcher) {
                try {
                    updateAdapterPrivacy(settings, network, handler)
                } catch (e: Exception) {
                    logger.e("Failed to push privacy to ${network.networkName}", e)
                }
            }
        }
        val mediatorAsync = mediatorHandlers.map { (mediatorName, handler) ->
            async(dispatcher) {
                try {
                    updateMediatorPrivacy(settings, mediatorName, handler)
                } catch (e: Exception) {
                    logger.e("Failed to push privacy to $mediatorName mediator", e)
                }
            }
        }
        (adapterAsync + mediatorAsync).awaitAll()
    }

    /** Register the SharedPreferences listener + the ManualPrivacyState hook. Separate from pushPrivacy so the caller controls initial push ordering. */
    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // Replaces any earlier hook, so only the most recently started forwarder receives manual
        // flag changes.
        ManualPrivacyState.onChanged = { pushPrivacyAsync() }
        logger.d("Started listening for privacy changes")
    }

    /** Unregister listeners and cancel in-flight async pushes. */
    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        // A cancelled scope launches nothing further, so this instance cannot start listening
        // again with the same scope.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }

    /** IAB GDPR consent, falling back to the manually set CloudX flag. */
    @VisibleForTesting
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider) ?: ManualPrivacyState.hasUserConsent

    /** GPP US-CA, then US-national section; otherwise the IAB US Privacy string, then the manual CloudX flag. */
    @VisibleForTesting
    internal fun resolveIsDoNotSell(): Boolean? {
        // GPP wins over the US Privacy string: a decoded US-CA section is used first, US-national
        // only when US-CA yields null.
        val gppConsent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        // A non-null GPP result ends the lookup, so the US Privacy string and the manual flag are
        // never consulted in that case.
        if (gppConsent != null) {
            return gppConsent.requiresPiiRemoval()
        }
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider)
            ?: ManualPrivacyState.isDoNotSell
    }

    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks without an adapter package prefix, or whose handler class cannot be loaded or
        // is the wrong type, are skipped rather than failing.
        return AdNetwork.entries.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix()
                ?: return@mapNotNull null
            // The handler class is expected at the adapter package prefix followed by
            // "PrivacyHandler".
            val className = prefix + "PrivacyHandler"
            val inst = AdapterObjectLoader.load(className, logger, tracker) as? CloudXAdapterPrivacyHandler
                ?: return@mapNotNull null
            logger.d("Discovered privacy handler for ${network.networkName}")
            network to inst
        }.toMap()
    }

    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        return mediatorNames.mapNotNull { mediatorName ->
            val className = "io.cloudx.mediator.$mediatorName.PrivacyHandler"
            val inst = MediatorObjectLoader.load(className, logger) as? CloudXMediatorPrivacyHandler
                ?: return@mapNotNull null
            logger.d("Discovered privacy handler for $mediatorName mediator")
            mediatorName to inst
        }.toMap()
    }

}
