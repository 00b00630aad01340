/*
 * Defines the closed set of telemetry events the SDK can report, and how each one turns itself
 * into a JSON payload. Each event carries a wire name, passed up to the base constructor, and a
 * timestamp taken when the event is created; toJson writes neither of them, so whoever sends the
 * event must pair them with the payload. Each toJson writes its required fields every time.
 * Optional fields are left out when they are null or, for the String payload fields, empty. Nested
 * values are produced by the toJson of TelemetryError, TelemetryHttp and TelemetryAuctionContext,
 * and by RendererTelemetryContext.toRendererJson; the shared version keys come from
 * putAdapterMetadata.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONArray
import org.json.JSONObject

// ── Metric hierarchy ─────────────────────────────────────────────────────

/**
 * Internal telemetry event hierarchy.
 * Each subtype knows how to serialize itself to JSON.
 *
 * Adding a new event: add a subtype here with a `data class` or `data object`,
 * pass its [name] to the primary constructor, and implement [toJson].
 */
internal sealed class TelemetryMetric(val name: String) {
    /**
     * Read once, when the base-class initializer runs, so it records when the event was built, not
     * when it was serialized. A data object is a singleton, so every report of, say,
     * LoadServedCached shares the timestamp from its first initialization. The property is
     * declared outside any data class primary constructor, so generated equals and hashCode ignore
     * it: two AdapterLoad events with equal fields compare equal even if built seconds apart.
     */
    val timestamp: Long = System.currentTimeMillis()
    /**
     * Payload only; the name and timestamp live on the base class and are not included.
     */
    abstract fun toJson(): JSONObject

    // ---- Adapter discovery ----
    data class AdapterDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("adapter_discovery_failure") {
        /**
         * Both fields are required, so the two keys are always present.
         */
        override fun toJson() = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    /**
     * The four optional version fields go to putAdapterMetadata by position. Three of them are
     * Strings, so swapping two arguments still compiles but writes values under the wrong keys.
     */
    data class AdapterCompatibilityFailure(
        val network: String,
        val error: TelemetryError,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("adapter_compatibility_failure") {
        override fun toJson() = JSONObject().apply {
            put("network", network)
            put("error", error.toJson())
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    // ---- SDK lifecycle ----
    data object LoadQueuedWhileShowing : TelemetryMetric("load_queued_while_showing") {
        /**
         * No fields: the event is identified by its name alone, and each call returns a new, empty
         * object.
         */
        override fun toJson(): JSONObject = JSONObject()
    }

    data class MediatorInit(
        val mediatorName: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_mediator_init") {
        /**
         * Only mediatorName and duration are always written. Each optional key is skipped when
         * null rather than written as JSON null, so MediatorInit("m", 120) gives
         * {"mediatorName":"m","duration":120}. The version keys use mediator-prefixed names,
         * written inline here, unlike the adapter events, which go through putAdapterMetadata.
         */
        override fun toJson() = JSONObject().apply {
            put("mediatorName", mediatorName)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    /**
     * Summary over the whole mediator initialization: total time plus how many mediators took
     * part.
     */
    data class MediatorInitAll(
        val duration: Long,
        val mediatorCount: Int,
    ) : TelemetryMetric("mediator_init_all") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            put("mediatorCount", mediatorCount)
        }
    }

    data object LoadServedCached : TelemetryMetric("load_served_cached") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedConcurrency : TelemetryMetric("load_rejected_concurrency") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedAutoRefresh : TelemetryMetric("load_rejected_autorefresh") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedInflight : TelemetryMetric("load_rejected_inflight") {
        override fun toJson(): JSONObject = JSONObject()
    }

    // ---- Network layer ----
    data class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_arbiter_req") {
        /**
         * The whole payload is whatever TelemetryHttp builds; no keys are added here.
         */
        override fun toJson() = http.toJson()
    }

    data class BidRequest(val http: TelemetryHttp, val auction: TelemetryAuctionContext?) : TelemetryMetric("network_call_bid_req") {
        /**
         * The auction key is added to the object returned by http.toJson(). JSONObject.put
         * replaces an existing key, so a same-named key from the HTTP part would be overwritten.
         */
        override fun toJson() = http.toJson().apply {
            auction?.let { put("auction", it.toJson()) }
        }
    }

    data class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_sdk_init_req") {
        override fun toJson() = http.toJson()
    }

    // ---- Ad format creation ----
    data class CreateInterstitial(val duration: Long) : TelemetryMetric("method_create_interstitial") {
        /**
         * The Create* events all have this same shape, a single duration, and differ only in their
         * wire name.
         */
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class CreateRewarded(val duration: Long) : TelemetryMetric("method_create_rewarded") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class CreateBanner(val duration: Long) : TelemetryMetric("method_create_banner") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class CreateMrec(val duration: Long) : TelemetryMetric("method_create_mrec") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class CreateNative(val duration: Long) : TelemetryMetric("method_create_native") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class CreateAppOpen(val duration: Long) : TelemetryMetric("method_create_app_open") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    // ---- Method-level telemetry ----
    data class SdkInit(val duration: Long, val error: TelemetryError? = null) :
        TelemetryMetric("method_init") {
        /**
         * Used for both success and failure: error is present only when one is passed in.
         */
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    /**
     * Duration-only event, shaped like the Create* family.
     */
    data class MethodArbiter(val duration: Long) : TelemetryMetric("method_arbiter") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    /**
     * The "" defaults mean "no payload". Because of the isNotEmpty check, an explicitly passed ""
     * and the default give the same JSON, with the key missing.
     */
    data class MethodLoad(val duration: Long, val auction: TelemetryAuctionContext? = null, val auctionPayload: String = "", val error: TelemetryError? = null, val configPayload: String? = null) :
        TelemetryMetric("method_load") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            auction?.let { put("auction", it.toJson()) }
            // The property is auctionPayload, but the JSON key is auctionTelemetryPayload; the
            // other events use the same key mapping.
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            error?.let { put("error", it.toJson()) }
        }
    }

    data class MethodShow(val duration: Long, val auction: TelemetryAuctionContext? = null, val auctionPayload: String = "", val error: TelemetryError? = null) :
        TelemetryMetric("method_show") {
        /**
         * Same layout and omission rules as MethodLoad, minus the config field.
         */
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            error?.let { put("error", it.toJson()) }
        }
    }

    /**
     * The setter events report only that the call happened; the values that were set are not
     * carried.
     */
    data object SetUserKeyValues : TelemetryMetric("method_set_user_key_values") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object SetAppKeyValues : TelemetryMetric("method_set_app_key_values") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object SetHashedUserId : TelemetryMetric("method_set_hashed_user_id") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object SetHasUserConsent : TelemetryMetric("method_set_has_user_consent") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object SetDoNotSell : TelemetryMetric("method_set_do_not_sell") {
        override fun toJson(): JSONObject = JSONObject()
    }

    // ---- Auction ----
    data class AdapterImpressionBeforeLoad(val auction: TelemetryAuctionContext, val auctionPayload: String = "", val bidPayload: String = "") :
        TelemetryMetric("adapter_impression_before_load") {
        /**
         * Here auction is non-null and always written. The two payload strings are added only when
         * non-empty, e.g. bidPayload "b" with auctionPayload "" adds only bidTelemetryPayload.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    data class AdapterError(val auction: TelemetryAuctionContext, val auctionPayload: String = "", val bidPayload: String = "", val error: TelemetryError) :
        TelemetryMetric("network_call_adapter_error") {
        /**
         * Unlike AdapterLoad, error is required, so "error" is always present.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("error", error.toJson())
        }
    }

    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val duration: Long,
        val error: TelemetryError? = null,
    ) : TelemetryMetric("network_call_adapter_load") {
        /**
         * duration is always written; error only on failure. A load with no error and empty
         * payloads gives just auction and duration.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    // ---- Preload ----
    data object PreloadStarted : TelemetryMetric("preload_started") {
        /**
         * Marker events for preload progress; payloads are empty.
         */
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadCommitted : TelemetryMetric("preload_committed") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data class PreloadDisabled(val commitRate: Double) : TelemetryMetric("preload_disabled") {
        /**
         * org.json's put for a double throws JSONException on NaN or infinity, so a rate computed
         * as 0/0 would fail here instead of serializing.
         */
        override fun toJson() = JSONObject().apply { put("commitRate", commitRate) }
    }

    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data class PreloadSkipped(val reason: String) : TelemetryMetric("preload_skipped") {
        /**
         * reason is written as given, with no fixed set of values enforced here.
         */
        override fun toJson() = JSONObject().apply { put("reason", reason) }
    }

    // ---- Adapters ----
    data class AdapterInitAll(val duration: Long, val adapterCount: Int) : TelemetryMetric("adapter_init_all") {
        /**
         * Aggregate over all adapter initializations, with the count alongside the total duration.
         */
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            put("adapterCount", adapterCount)
        }
    }

    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init") {
        /**
         * Key order matches AdapterLoad: identity, then duration, then an optional error, then the
         * metadata fields.
         */
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    data class AdapterDestroyed(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: String,
    ) : TelemetryMetric("adapter_destroyed") {
        /**
         * reason is required and always written, unlike AdapterClose, where it is optional.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_bid_token") {
        /**
         * Same layout as AdapterInit, keyed by adNetwork, for the bid-token step.
         */
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    /**
     * Aggregate over one round of bid-token collection across adapters.
     */
    data class BidTokenCollectionAll(val duration: Long, val adapterCount: Int) : TelemetryMetric("bid_token_collection_all") {
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            put("adapterCount", adapterCount)
        }
    }

    data class TokenStoreHit(val adNetwork: String) : TelemetryMetric("token_store_hit") {
        /**
         * The three token-store outcomes, hit, miss and stale, each carry only the network name.
         */
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreMiss(val adNetwork: String) : TelemetryMetric("token_store_miss") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreStale(val adNetwork: String) : TelemetryMetric("token_store_stale") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class AdapterLoadWaitedOnInit(val adNetwork: String, val duration: Long, val timedOut: Boolean) : TelemetryMetric("adapter_load_waited_on_init") {
        /**
         * timedOut is always written, so a false value appears explicitly rather than being left
         * out.
         */
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            put("timedOut", timedOut)
        }
    }

    data class AdapterInitSoftTimeout(
        val adNetwork: String,
        val duration: Long,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init_soft_timeout") {
        /**
         * There is no error field: a soft timeout is reported as its own event rather than as a
         * failed AdapterInit.
         */
        override fun toJson() = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    // ---- Fill ----
    data class FillAdopted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
    ) : TelemetryMetric("fill_adopted") {
        /**
         * Same auction-plus-payloads shape used by the other fill and adapter-lifecycle events.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    data class FillDeposited(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val inFlight: Boolean = false,
    ) : TelemetryMetric("fill_deposited") {
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // inFlight is always written, including its false default, so a reader can tell false
            // apart from a missing key.
            put("inFlight", inFlight)
        }
    }

    data class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: String,
    ) : TelemetryMetric("fill_expired_uncommitted") {
        /**
         * reason is required here, so every expired fill states one.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    // ---- Ad performance ----
    data class BidToAuction(val duration: Long) : TelemetryMetric("bid_to_auction_latency") {
        /**
         * The latency events each carry a single duration.
         */
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class LoadToBid(val duration: Long) : TelemetryMetric("ad_load_to_bid_latency") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class TimeToFirstAd(val duration: Long) : TelemetryMetric("network_call_time_to_first_ad") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    /**
     * Same duration-only shape, recorded for banner refreshes.
     */
    data class BannerRefresh(val duration: Long) : TelemetryMetric("method_banner_refresh") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    // ---- Renderer errors ----
    //
    // metricName is used as this metric's name; value is reported as "duration".
    data class RendererError(
        val rendererContext: RendererTelemetryContext,
        val metricName: String,
        val reason: String? = null,
        val errorDomain: String? = null,
        val errorCode: Int? = null,
        val value: Long? = null,
    ) : TelemetryMetric(metricName) {
        /**
         * Both the wire name and the set of keys depend on the caller: metricName becomes the
         * event's name and value is written as "duration". Only the renderer block is always
         * present.
         */
        override fun toJson() = JSONObject().apply {
            put("renderer", rendererContext.toRendererJson())
            reason?.let { put("reason", it) }
            value?.let { put("duration", it) }
            // The nested error object is built only when at least one of its parts exists.
            // errorCode = 3 alone gives {"error":{"code":3}}, and neither part gives no error key
            // at all.
            if (errorDomain != null || errorCode != null) {
                put("error", JSONObject().apply {
                    errorDomain?.let { put("domain", it) }
                    errorCode?.let { put("code", it) }
                })
            }
        }
    }

    // ---- SDK error ----
    data class GlobalAdRevenueListenerError(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("ad_revenue_listener_error") {
        /**
         * Both fields are required and written every time.
         */
        override fun toJson() = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    // ---- Mediator discovery ----
    data class MediatorDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("mediator_discovery_failure") {
        /**
         * Same shape as AdapterDiscoveryFailure, under a mediator-specific name.
         */
        override fun toJson() = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    data class MediatorCompatibilityFailure(
        val mediatorName: String,
        val error: TelemetryError,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric("mediator_compatibility_failure") {
        /** Version keys as in [MediatorInit]. */
        override fun toJson() = JSONObject().apply {
            // Unlike MediatorInit there is no duration, and error is required rather than
            // optional.
            put("mediatorName", mediatorName)
            put("error", error.toJson())
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    // ---- SDK init host ----
    data object InitHostPinUsed : TelemetryMetric("init_host_pin_used") {
        /**
         * Empty payload; the name alone records that the pinned init host was used.
         */
        override fun toJson(): JSONObject = JSONObject()
    }

    // ---- Adapter visibility ----
    data class AdapterVisible(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
    ) : TelemetryMetric("adapter_visible") {
        /**
         * Every field is optional, so a call with no auction and default payloads serializes to
         * {}.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    /** [reason] takes an [AdapterCloseReason] value. */
    data class AdapterClose(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: String? = null,
    ) : TelemetryMetric("adapter_close") {
        /**
         * reason is optional and left out when null, so an unknown close reason produces no key.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            reason?.let { put("reason", it) }
        }
    }

    // ---- Ad expiry ----
    /**
     * A loaded ad expired before it was shown. [foregroundedSince] is whether the app stayed in
     * the foreground since the ad was held (null when unknown); [source] is the expiry point.
     */
    data class AdExpired(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val foregroundedSince: Boolean? = null,
        val source: Source,
    ) : TelemetryMetric("ad_expired") {
        /**
         * Serialization uses wire, not the constant's name, so renaming a constant leaves the JSON
         * unchanged but editing a wire string changes what is reported.
         */
        enum class Source(val wire: String) {
            /** The held ad's TTL timer fired. */
            TTL("ttl"),
            /** The ad was found expired when the publisher asked to show it. */
            SHOW("show"),
            /** The network's adapter reported the expiry. */
            ADAPTER("adapter"),
        }

        /**
         * This is the only event that writes mediatorAttemptTelemetryPayload. source is the only
         * key that is always present.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // A Boolean? has three states: null leaves the key out, while false is written, so
            // "unknown" and "not foregrounded" stay distinct.
            foregroundedSince?.let { put("foregroundedSince", it) }
            put("source", source.wire)
        }
    }

    // ---- Config ----
    data class ConfigApplied(
        val source: String,
        val result: String,
        val generation: Int,
        val version: Long? = null,
        val hash: String? = null,
        val hotChanged: List<String> = emptyList(),
    ) : TelemetryMetric("config_applied") {
        /**
         * hotChanged is always written, and the default empty list becomes []. version and hash
         * are left out when null.
         */
        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("result", result)
            put("generation", generation)
            version?.let { put("version", it) }
            hash?.let { put("hash", it) }
            // JSONArray(Collection) copies the list's elements, so ["a","b"] becomes a JSON array
            // in the same order.
            put("hotChanged", JSONArray(hotChanged))
        }
    }

    data class ConfigDrift(
        val coldChanged: List<String>,
        val generation: Int,
    ) : TelemetryMetric("config_drift") {
        /**
         * Both fields are always written; an empty coldChanged list becomes [].
         */
        override fun toJson() = JSONObject().apply {
            put("coldChanged", JSONArray(coldChanged))
            put("generation", generation)
        }
    }

    data class ConfigCandidateRejected(
        val source: String,
        val cause: String,
    ) : TelemetryMetric("config_candidate_rejected") {
        /**
         * Only the source and cause strings are reported; the rejected candidate itself is not
         * included.
         */
        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("cause", cause)
        }
    }
}
