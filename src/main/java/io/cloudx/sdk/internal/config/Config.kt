/*
 * Holds the SDK configuration as immutable values: account data, endpoint URLs, bidder settings
 * keyed by AdNetwork, a mediator list, ad units keyed by string, and telemetry, cache and device
 * sections. The types only carry data, with no logic, shared mutable state or required call order.
 * Ad units form a sealed hierarchy, so code can branch over every format. Interstitial and
 * Rewarded units may carry a LoadPlan of mediator groups plus a post-bid fallback, and both kinds
 * of entry are read through MediatorAttempt.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * Only accountId, accountName, configPayload, auctionEndpointUrl, bidders, adUnits and metrics
 * lack a default. Every other field falls back to an empty string or list, null, false or a
 * default-built section, so each nullable endpoint URL may be absent. As a data class, equality
 * covers the adUnits map, whose AdUnit values are plain classes and so compare by reference.
 */
internal data class Config(
    val accountId: String,
    val accountName: String,
    val country: String = "",
    val configPayload: String,
    val auctionEndpointUrl: String,
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,
    val neftaInitUrl: String? = null,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestrationStartEndpointUrl: String? = null,
    val sdkMediatorAttemptEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    val mediators: List<Mediator> = emptyList(),
    val metrics: MetricsConfig,
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val remoteLogConfig: RemoteLogConfig? = null,
    val telemetryMetricsConfig: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val telemetryEventsConfig: TelemetryEventsConfig = TelemetryEventsConfig(),
    val telemetryLogsConfig: TelemetryLogsConfig = TelemetryLogsConfig(),
    val adCacheConfig: AdCacheConfig = AdCacheConfig(),
    val tokenPrefetchEnabled: Boolean = false,
    val tokenRefillEnabled: Boolean = false,
    // Null when the server does not send the switch.
    val inSessionConfigApplyEnabled: Boolean? = null,
    val serverTimeMs: Long? = null,
    // Raw config JSON as received, if kept.
    val rawJson: String? = null,
    val configRevision: ConfigRevision? = null,
) {

    // The constructor is internal, so only this module builds these. initData is an Android
    // Bundle, which does not override equals, so two Bidders with equal contents but separate
    // Bundle instances are not equal. connectorRevenueEnabled is the only flag defaulting to true,
    // and probeHosts stays null, not empty, when not given.
    data class Bidder internal constructor(
        val initData: Bundle,
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long,
        val probeHosts: List<String>? = null,
        val tokenStrategy: TokenStrategy,
        val tokenMaxAgeMs: Long,
        val connectorRevenueEnabled: Boolean = true,
    )

    // Entry of the top-level mediators list; hardInitTimeoutMs is null when no timeout is set, and
    // initData compares by Bundle reference as in Bidder.
    data class Mediator internal constructor(
        val mediatorName: String,
        val initData: Bundle,
        val hardInitTimeoutMs: Long? = null,
    )

    // Account-wide cache switches, all off by default with a floor of 0; ad units store their own
    // adCacheEnabled and preloadEnabled separately from these.
    data class AdCacheConfig internal constructor(
        val enabled: Boolean = false,
        val preloadEnabled: Boolean = false,
        val preloadCommitRateFloorPct: Int = 0,
    )

    // Shared read-only view of one mediator to try, implemented by both LoadGroupMediator and
    // PostBid so code can handle either through one type; timeoutMs is null when the entry sets
    // none.
    interface MediatorAttempt {
        val mediatorName: String
        val mediatorDisplayName: String
        val mediatorExtras: Bundle
        val timeoutMs: Long?
    }

    /**
     * Load plan: mediator [groups] plus an optional [postBid] fallback.
     */
    data class LoadPlan internal constructor(
        val groups: List<LoadGroup>,
        val postBid: PostBid? = null,
    )

    // One group of a LoadPlan; the list keeps the order given, and nothing here rejects an empty
    // list.
    data class LoadGroup internal constructor(
        val mediators: List<LoadGroupMediator>,
    )

    // Same fields as PostBid, but the separate type keeps group entries and the fallback apart
    // when matched by class, and data class equality never treats one as equal to the other.
    data class LoadGroupMediator internal constructor(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null,
    ) : MediatorAttempt

    /** A post-bid fallback entity. */
    data class PostBid internal constructor(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null,
    ) : MediatorAttempt

    // Fields shared by every format, set only through the sealed subclasses. Subclasses forward
    // arguments by position, so their order must match this list exactly: cacheTtlMs and
    // maxConcurrentLoads are both Int, and swapping them would still compile. postBidEnabled and
    // loadPlan default to false and null and are passed only by formats that accept them.
    sealed class AdUnit(
        val id: String,
        val name: String,
        val bidResponseTimeoutMillis: Int,
        val adapterLoadTimeoutMillis: Int,
        val bidRequestMaxRetries: Int,
        val arbiterEnabled: Boolean = false,
        val adCacheEnabled: Boolean = false,
        val cacheTtlMs: Int = 0,
        val preloadEnabled: Boolean = false,
        val maxConcurrentLoads: Int = 0,
        val postBidEnabled: Boolean = false,
        val loadPlan: LoadPlan? = null,
    ) {
        /**
         * Inline formats add a refresh rate and an auto-refresh switch. Neither postBidEnabled nor
         * loadPlan is forwarded, so every Banner and MREC has false and null; arbiterEnabled has
         * no default here, unlike in the leaf classes.
         */
        sealed class AdView(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val refreshRateMillis: Int,
            val autoRefreshDisabled: Boolean,
            arbiterEnabled: Boolean, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
        ) : AdUnit(
            id,
            name,
            bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis,
            bidRequestMaxRetries,
            arbiterEnabled,
            adCacheEnabled,
            cacheTtlMs,
            preloadEnabled,
            maxConcurrentLoads,
        ) {
            /**
             * refreshRateMillis is required; autoRefreshDisabled and the shared flags default to
             * false or 0.
             */
            class Banner internal constructor(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,
                arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
            ) : AdView(
                id,
                name,
                bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis,
                bidRequestMaxRetries,
                refreshRateMillis,
                autoRefreshDisabled,
                arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
            )

            /**
             * Same parameters as Banner, so only the class tells the two formats apart.
             */
            class MREC internal constructor(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,
                arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
            ) : AdView(
                id,
                name,
                bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis,
                bidRequestMaxRetries,
                refreshRateMillis,
                autoRefreshDisabled,
                arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
            )
        }

        /**
         * showConfirmationTimeoutMillis defaults to
         * DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS; with Rewarded, one of the two formats
         * that can receive a LoadPlan.
         */
        class Interstitial internal constructor(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val showConfirmationTimeoutMillis: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null,
        ) : AdUnit(
            id,
            name,
            bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis,
            bidRequestMaxRetries,
            arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
            postBidEnabled, loadPlan,
        )

        /**
         * Forwards postBidEnabled but no load plan, so loadPlan on an AppOpen unit is always null
         * even when postBidEnabled is true.
         */
        class AppOpen internal constructor(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val showConfirmationTimeoutMillis: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
        ) : AdUnit(
            id,
            name,
            bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis,
            bidRequestMaxRetries,
            arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
            postBidEnabled,
        )

        /**
         * Like Interstitial but with a required reward, placed before the timeout, so positional
         * callers must pass it first.
         */
        class Rewarded internal constructor(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val reward: CloudXReward,
            val showConfirmationTimeoutMillis: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null,
        ) : AdUnit(
            id,
            name,
            bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis,
            bidRequestMaxRetries,
            arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
            postBidEnabled, loadPlan,
        )

        /**
         * Forwards only the shared fields up to maxConcurrentLoads, so postBidEnabled is always
         * false and loadPlan always null.
         */
        class Native internal constructor(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            arbiterEnabled: Boolean = false, adCacheEnabled: Boolean = false, cacheTtlMs: Int = 0, preloadEnabled: Boolean = false, maxConcurrentLoads: Int = 0,
        ) : AdUnit(
            id,
            name,
            bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis,
            bidRequestMaxRetries,
            arbiterEnabled, adCacheEnabled, cacheTtlMs, preloadEnabled, maxConcurrentLoads,
        )
    }

    // Defaults: an interval of 60 seconds, a queue limit of 300 and a sample rate of 1.0. Unlike
    // the other nested sections its constructor is public, and Config requires an instance.
    data class MetricsConfig(
        val sendIntervalSeconds: Long = 60,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        // Per-category toggles; null when not set in the config.
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val networkCallsBidReqEnabled: Boolean? = null,
        val networkCallsInitSdkReqEnabled: Boolean? = null,
        val networkCallsAdapterInitEnabled: Boolean? = null,
        val networkCallsAdapterLoadEnabled: Boolean? = null,
        val networkCallsAdapterErrorEnabled: Boolean? = null,
        val networkCallsTimeToFirstAdEnabled: Boolean? = null,
        val networkCallsBidTokenEnabled: Boolean? = null,
    )

    // Public constructor; every switch defaults to off or 0 except inlineVideoMuteEnabled, which
    // defaults to true.
    data class DeviceConfig(
        val test: Boolean = false,
        val debug: Boolean = false,
        val cachedInitEnabled: Boolean = false,
        val optimisticLoadingEnabled: Boolean = false,
        val maxConcurrentLoadsPerAdUnit: Int = 0,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true,
    )
}
