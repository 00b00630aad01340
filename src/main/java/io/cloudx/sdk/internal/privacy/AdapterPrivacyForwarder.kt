/*
 * Works out the user's consent and do-not-sell values from IAB storage, GPP sections and manual
 * state, then passes them to the privacy handler loaded for each known ad network. A blocking
 * entry point and an async path both lead into one suspend function. It builds the settings once
 * and updates every handler in parallel, logging each handler's failure without stopping the
 * others. Changes are picked up by a SharedPreferences listener filtered to a fixed key set and by
 * a ManualPrivacyState callback. startListening installs both, and stopListening removes them and
 * cancels queued async pushes.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Forwards the resolved privacy state to [CloudXAdapterPrivacyHandler.updatePrivacySettings]
 * on each discovered adapter, and pushes it again whenever an IAB SharedPreferences privacy
 * key or [ManualPrivacyState] changes.
 *
 * Priority:
 *
 * hasUserConsent:
 * 1. IAB sources via [resolveIabGdprConsent] ([TCFProvider], [GPPProvider]).
 * 2. [ManualPrivacyState.hasUserConsent].
 *
 * isDoNotSell:
 * 1. [GppTarget.US_CA], then [GppTarget.US_NATIONAL], decoded via [GPPProvider.decodeGpp].
 * 2. IAB USPrivacy string via [resolveIabUsPrivacyDoNotSell].
 * 3. [ManualPrivacyState.isDoNotSell].
 */
internal class AdapterPrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("AdapterPrivacyForwarder"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterPrivacyForwarder")

    /**
     * Loading happens on first access, which is the first push. A non-null override map skips
     * discovery even when it is empty, because only null falls through the elvis.
     */
    private val handlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        overrideHandlers ?: discoverHandlers()
    }

    /**
     * Pushes current privacy state to all discovered adapter handlers,
     * blocking until every handler has been updated.
     */
    fun pushToAdapters() {
        // Blocks the calling thread until every handler's update has returned or failed.
        runBlocking { pushToAllHandlers() }
    }

    /**
     * Fire-and-forget, so listener callbacks return at once. These jobs are the children that
     * stopListening cancels.
     */
    private fun pushToAdaptersAsync() {
        listenerScope.launch { pushToAllHandlers() }
    }

    private suspend fun pushToAllHandlers() = coroutineScope {
        // Resolved once per push, so every handler in one push sees the same snapshot. The raw
        // manual values travel alongside the resolved ones.
        val settings = CXAdapterPrivacySettings(
            resolveHasUserConsent(),
            resolveIsDoNotSell(),
            ManualPrivacyState.hasUserConsent,
            ManualPrivacyState.isDoNotSell,
        )

        logger.d("Pushing privacy to ${handlers.size} adapters: $settings")

        // One child per handler on the dispatcher. Non-cancellation exceptions are caught inside
        // each child, so one failing handler neither cancels its siblings nor makes awaitAll
        // throw.
        handlers.map { (adNetwork, handler) ->
            async(dispatcher) {
                try {
                    handler.updatePrivacySettings(
                        AdapterParamsFactory.createPrivacyParams(
                            context,
                            settings,
                            "$adNetwork" + "PrivacyHandler"
                        )
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation, such as from stopListening, ends the push
                    // instead of being logged as a handler failure.
                    throw e
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $adNetwork", e)
                }
            }
        }.awaitAll()
    }

    /**
     * Called for every preference change. A null key, which Android sends when prefs are cleared
     * on newer releases, is not in the set and triggers no push.
     */
    private val spListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in IAB_PRIVACY_KEYS) {

                logger.d("IAB privacy key changed: $key — pushing to adapters")

                pushToAdaptersAsync()
            }
        }

    /**
     * Starts listening for privacy changes.
     * - IAB SharedPreferences changes (IAB TCF / USPrivacy / GPP)
     * - [ManualPrivacyState] changes
     */
    fun startListening() {
        // SharedPreferences keeps listeners only weakly, so holding spListener in a field keeps it
        // alive as long as this forwarder.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)

        ManualPrivacyState.setOnChanged {
            pushToAdaptersAsync()
        }

        logger.d("Started listening for privacy changes")
    }

    /**
     * Stops listening for privacy changes and cancels pending pushes.
     */
    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.setOnChanged(null)

        // Cancels in-flight pushes but keeps the scope active, so startListening can be called
        // again later.
        listenerScope.coroutineContext.cancelChildren()

        logger.d("Stopped listening for privacy changes")
    }

    /**
     * Any non-null IAB result wins. For example, IAB false with manual true gives false, and
     * manual is used only when the IAB resolver yields null.
     */
    @VisibleForTesting
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider)
            ?: ManualPrivacyState.hasUserConsent

    @VisibleForTesting
    internal fun resolveIsDoNotSell(): Boolean? {
        // 1. US state sections — explicit per-state opt-out is authoritative.
        val gppConsent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        // The first GPP section that decodes decides the result outright; California is checked
        // before national, and USPrivacy and manual state are then never consulted.
        gppConsent?.let { return it.requiresPiiRemoval() }

        // 2. IAB USPrivacy STRING fallback.
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider)

        // 3. Manual privacy state.
            ?: ManualPrivacyState.isDoNotSell
    }

    /**
     * Each network whose package prefix is non-null gets its handler class loaded by name.
     * Networks with no prefix, loads that return null, and objects that are not
     * CloudXAdapterPrivacyHandler are dropped.
     */
    private fun discoverHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        return AdNetwork.entries.mapNotNull { network ->
            network.toAdapterPackagePrefix()?.let { prefix ->
                AdapterObjectLoader.load("${prefix}PrivacyHandler", logger, tracker)
                    ?.let { it as? CloudXAdapterPrivacyHandler }
                    ?.also { logger.d("Discovered privacy handler for ${network.networkName}") }
                    ?.let { network to it }
            }
        }.toMap()
    }

    /**
     * Only these exact key names trigger a push from the listener; other IAB keys changing alone
     * do not.
     */
    companion object {
        /**
         * IAB SharedPreferences keys whose changes trigger a push to adapters.
         */
        private val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
        )
    }
}
