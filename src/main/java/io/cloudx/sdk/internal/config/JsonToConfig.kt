/*
 * Turns the SDK configuration JSON text into a Config and wraps it in a CXResult, running the
 * whole parse inside withIOContext. jsonToConfig reads required top-level fields with the throwing
 * get* calls and optional ones with opt* calls plus defaults, then hands arrays and nested blocks
 * to private converters. Mediators are parsed first because ad-unit parsing needs them, and
 * bidders with the same network are merged into one entry. The block converters accept a null
 * receiver and return a default object when their block is absent (remote logging returns null
 * instead), clamping numbers into fixed ranges. Any exception except cancellation becomes a logged
 * NETWORK_INVALID_RESPONSE failure rather than a throw.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses every field before building Config, so a single missing required field (accountID,
 * accountName, configPayload, auctionEndpointURL, bidders, adUnits, or a unit's id/name/type)
 * fails the whole config instead of yielding a partial one.
 */
internal suspend fun jsonToConfig(json: String): CXResult<Config> = withIOContext {
    try {
        // Malformed text, or a top-level value that is not an object, throws JSONException here
        // and ends in the failure branch below.
        val configRoot = JSONObject(json)

        // Parsed before the ad units because toAdUnits passes this list into each interstitial and
        // rewarded load plan; the result may be null, which is kept for that call.
        val mediators = configRoot.parseMediators()

        val accountID = configRoot.getString("accountID")
        val accountName = configRoot.getString("accountName")
        // optString yields an empty string when the key is absent, so country is never null.
        val country = configRoot.optString("country")
        val configPayload = configRoot.getString("configPayload")
        // The auction endpoint is required and may be a plain string or an object whose "default"
        // member is used; any other type throws.
        val auctionEndpointURL = configRoot.toEndpointUrl("auctionEndpointURL")
        // Blank or absent values become null so an empty string is never used as an endpoint; the
        // same rule holds for every optional URL below.
        val arbiterEndpointURL = configRoot.optString("arbiterEndpointURL").takeIf { it.isNotBlank() }
        // optLong returns 0 when the key is missing or not numeric, so a missing, zero or negative
        // timeout all become null.
        val arbiterTimeoutMs = configRoot.optLong("arbiterTimeoutMs").takeIf { it > 0L }

        val neftaInitURL = configRoot.optString("neftaInitURL").takeIf { it.isNotBlank() }
        val sdkInitEndpointURL = configRoot.optString("sdkInitEndpointURL").takeIf { it.isNotBlank() }
        val sdkBidReqEndpointURL = configRoot.optString("sdkBidReqEndpointURL").takeIf { it.isNotBlank() }
        val sdkLoadSuccessEndpointURL = configRoot.optString("sdkLoadSuccessEndpointURL").takeIf { it.isNotBlank() }
        val sdkLossEndpointURL = configRoot.optString("sdkLossEndpointURL").takeIf { it.isNotBlank() }
        val sdkOrchestrationStartEndpointURL = configRoot.optString("sdkOrchestrationStartEndpointURL").takeIf { it.isNotBlank() }
        val sdkMediatorAttemptEndpointURL = configRoot.optString("sdkMediatorAttemptEndpointURL").takeIf { it.isNotBlank() }
        val sdkOrchestratorSelectionEndpointURL = configRoot.optString("sdkOrchestratorSelectionEndpointURL").takeIf { it.isNotBlank() }
        val sdkImpressionEndpointURL = configRoot.optString("sdkImpressionEndpointURL").takeIf { it.isNotBlank() }
        val sdkClickEndpointURL = configRoot.optString("sdkClickEndpointURL").takeIf { it.isNotBlank() }
        val sdkRewardEndpointURL = configRoot.optString("sdkRewardEndpointURL").takeIf { it.isNotBlank() }
        val sdkAdRevenueEndpointURL = configRoot.optString("sdkAdRevenueEndpointURL").takeIf { it.isNotBlank() }
        val sdkGamAuctionResultEndpointURL = configRoot.optString("sdkGamAuctionResultEndpointURL").takeIf { it.isNotBlank() }
        val sdkErrorEndpointURL = configRoot.optString("sdkErrorEndpointURL").takeIf { it.isNotBlank() }
        val sdkMetricsEndpointURL = configRoot.optString("sdkMetricsEndpointURL").takeIf { it.isNotBlank() }
        val sdkCrashEndpointURL = configRoot.optString("sdkCrashEndpointURL").takeIf { it.isNotBlank() }
        val sdkLogEndpointURL = configRoot.optString("sdkLogEndpointURL").takeIf { it.isNotBlank() }

        // Both arrays are required: getJSONArray throws when the key is missing or not an array.
        val bidders = configRoot.getJSONArray("bidders").toBidders()
        val adUnits = configRoot.getJSONArray("adUnits").toAdUnits(mediators)
        // Config stores a non-null list even though toAdUnits above received the possibly-null
        // value.
        val mediatorsOrEmpty = mediators ?: emptyList()

        // parse optional blocks
        val metricsConfig = configRoot.optJSONArray("metrics").toMetricsConfig()
        // optJSONObject returns null for a missing or non-object block, and each converter maps
        // that null to its defaults.
        val deviceConfig = configRoot.optJSONObject("deviceConfig").toDeviceConfig()
        val remoteLogConfig = configRoot.optJSONObject("remoteLogConfig").toRemoteLogConfig()
        val telemetryMetricsConfig = configRoot.optJSONObject("telemetryMetricsConfig").toTelemetryMetricsConfig()
        val telemetryEventsConfig = configRoot.optJSONObject("telemetryEventsConfig").toTelemetryEventsConfig()
        val telemetryLogsConfig = configRoot.optJSONObject("telemetryLogsConfig").toTelemetryLogsConfig()
        val adCacheConfig = configRoot.optJSONObject("adCacheConfig").toAdCacheConfig()
        // Only a real JSON boolean counts; a string such as "true" or a number leaves the flag
        // false.
        val tokenPrefetchEnabled = (configRoot.opt("tokenPrefetchEnabled") as? Boolean) ?: false
        val tokenRefillEnabled = (configRoot.opt("tokenRefillEnabled") as? Boolean) ?: false
        // A missing, zero or negative server time becomes null rather than a timestamp of 0.
        val serverTimeMs = configRoot.optLong("serverTimeMs", 0L).let { if (it > 0L) it else null }
        // Absent or non-boolean leaves the switch unset (null).
        val inSessionConfigApplyEnabled = configRoot.opt("inSessionConfigApplyEnabled") as? Boolean
        // The revision block is passed even when absent; fromJson receives null in that case.
        val configRevision = ConfigRevision.fromJson(configRoot.optJSONObject("configRevision"))

        // All values are gathered first, so construction happens only when every parse step above
        // succeeded.
        Config(
            accountId = accountID,
            accountName = accountName,
            country = country,
            configPayload = configPayload,
            auctionEndpointUrl = auctionEndpointURL,
            arbiterEndpointUrl = arbiterEndpointURL,
            arbiterTimeoutMs = arbiterTimeoutMs,
            neftaInitUrl = neftaInitURL,
            sdkInitEndpointUrl = sdkInitEndpointURL,
            sdkBidReqEndpointUrl = sdkBidReqEndpointURL,
            sdkLoadSuccessEndpointUrl = sdkLoadSuccessEndpointURL,
            sdkLossEndpointUrl = sdkLossEndpointURL,
            sdkOrchestrationStartEndpointUrl = sdkOrchestrationStartEndpointURL,
            sdkMediatorAttemptEndpointUrl = sdkMediatorAttemptEndpointURL,
            sdkOrchestratorSelectionEndpointUrl = sdkOrchestratorSelectionEndpointURL,
            sdkImpressionEndpointUrl = sdkImpressionEndpointURL,
            sdkClickEndpointUrl = sdkClickEndpointURL,
            sdkRewardEndpointUrl = sdkRewardEndpointURL,
            sdkAdRevenueEndpointUrl = sdkAdRevenueEndpointURL,
            sdkGamAuctionResultEndpointUrl = sdkGamAuctionResultEndpointURL,
            sdkErrorEndpointUrl = sdkErrorEndpointURL,
            sdkMetricsEndpointUrl = sdkMetricsEndpointURL,
            sdkCrashEndpointUrl = sdkCrashEndpointURL,
            sdkLogEndpointUrl = sdkLogEndpointURL,
            bidders = bidders,
            adUnits = adUnits,
            mediators = mediatorsOrEmpty,
            metrics = metricsConfig,
            deviceConfig = deviceConfig,
            remoteLogConfig = remoteLogConfig,
            telemetryMetricsConfig = telemetryMetricsConfig,
            telemetryEventsConfig = telemetryEventsConfig,
            telemetryLogsConfig = telemetryLogsConfig,
            adCacheConfig = adCacheConfig,
            tokenPrefetchEnabled = tokenPrefetchEnabled,
            tokenRefillEnabled = tokenRefillEnabled,
            inSessionConfigApplyEnabled = inSessionConfigApplyEnabled,
            serverTimeMs = serverTimeMs,
            configRevision = configRevision,
        ).let { CXResult.Success(it) }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch because CancellationException is itself an Exception;
        // catching it below would turn coroutine cancellation into an ordinary parse failure.
        throw e
    } catch (e: Exception) {
        // Every other error, including JSONException from missing fields and type mismatches, is
        // logged with its cause.
        CXLogger.e("jsonToConfig", "Failed to parse config JSON", e)
        // Reported as an invalid response, with the original exception attached as the cause.
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Reads an endpoint field that may be either a string URL or an endpoint object.
 */
internal fun JSONObject.toEndpointUrl(field: String): String =
    when (val value = get(field)) {
        is String -> value
        is JSONObject -> value.getString("default")
        else -> throw JSONException(
            "Field '$field' must be either a String or JSONObject, but was ${value.javaClass.simpleName}",
        )
    }

/**
 * Merges two host lists without duplicates; null only when both are null.
 */
private fun unionHosts(prior: List<String>?, next: List<String>?): List<String>? {
    // Returning null only here keeps the difference between "no hosts ever given" and an empty
    // list.
    if (prior == null && next == null) return null
    // First occurrences keep their order: prior [a, b] and next [b, c] give [a, b, c]; prior null
    // and next [x] gives [x].
    return (prior.orEmpty() + next.orEmpty()).distinct()
}

/**
 * Parses the `bidders` array into a map keyed by [AdNetwork], where each
 * [Config.Bidder] carries the network's `initData`, timeouts, probe hosts,
 * resolved token strategy and token max age.
 *
 * When a `networkName` appears more than once, the later entry is merged over
 * the earlier one: missing values fall back to the earlier entry's values and
 * probe hosts are combined.
 */
private fun JSONArray.toBidders(): Map<AdNetwork, Config.Bidder> {
    // Keyed by network, so each network ends with exactly one bidder no matter how many array
    // entries name it.
    val bidders = mutableMapOf<AdNetwork, Config.Bidder>()
    // Tracks how each network's token strategy was set across all its entries, because the
    // strategy stored on the bidder alone cannot say whether it came from an explicit value.
    val strategyResolution = mutableMapOf<AdNetwork, StrategyResolution>()

    for (i in 0 until length()) {
        val bidderJson = getJSONObject(i)
        val adNetwork = bidderJson.getString("networkName").toAdNetwork()
        // A missing initData becomes an empty object; below, an empty object on a duplicate entry
        // means "keep the earlier init data", so an explicit {} is treated the same as absent.
        val initDataJson = bidderJson.optJSONObject("initData") ?: JSONObject()

        // Zero, negative or missing timeouts become null so the merge below falls back to the
        // earlier entry or the default.
        val softInitTimeoutMs = bidderJson.optLong("softInitTimeoutMs", 0L).takeIf { it > 0L }
        val bidRequestExtrasTimeoutMs = bidderJson.optLong("bidRequestExtrasTimeoutMs", 0L).takeIf { it > 0L }

        // Hosts are trimmed and blanks dropped; [" a.com ", ""] gives ["a.com"], while an array
        // with no usable host becomes null so it adds nothing to the union.
        val probeHosts = bidderJson.optJSONArray("probeHosts")?.let { arr ->
            (0 until arr.length())
                .mapNotNull { arr.optString(it).trim().takeIf { h -> h.isNotBlank() } }
                .takeIf { it.isNotEmpty() }
        }

        // Only the explicit values "onInitStart" and "afterInit" are recognised;
        // anything else leaves the strategy unresolved and the default applies below.
        val tokenStrategy = when (bidderJson.opt("tokenStrategy")) {
            "onInitStart" -> StrategyResolution.EXPLICIT_ON_INIT_START
            "afterInit" -> StrategyResolution.EXPLICIT_AFTER_INIT
            else -> null
        }
        // An unrecognised or missing strategy leaves the map untouched, so an earlier entry's
        // explicit strategy for the same network still applies.
        if (tokenStrategy != null) {
            // An explicit afterInit from an earlier entry of the same network is kept.
            val prior = strategyResolution[adNetwork]
            // Example: afterInit then onInitStart resolves to afterInit; onInitStart then
            // afterInit also resolves to afterInit, because the later explicit value replaces
            // onInitStart.
            strategyResolution[adNetwork] =
                when {
                    prior == StrategyResolution.EXPLICIT_AFTER_INIT -> prior
                    else -> tokenStrategy
                }
        }

        // A positive tokenMaxAgeMs is used as is. If the field is absent (or JSON null),
        // an earlier entry's value is kept; otherwise the default applies.
        val rawMaxAge = bidderJson.opt("tokenMaxAgeMs")?.takeIf { it != JSONObject.NULL }
        // Records presence separately from validity so a present but unusable value can block
        // reuse of the earlier entry's age.
        val maxAgePresent = rawMaxAge != null
        // Example: the first entry has 60000 and the second omits the field, giving 60000; the
        // second has 0 or "60000" (a string), giving the default, because the value is present but
        // not a positive number.
        val tokenMaxAgeMs = (rawMaxAge as? Number)?.toLong()?.takeIf { it > 0L }

        // The entry already stored for this network, if any, supplies fallbacks for every field
        // the current entry leaves out.
        val prior = bidders[adNetwork]
        // Each field falls back in the same order: this entry's valid value, then the earlier
        // entry's value, then a default (5000 ms for the soft init timeout, true for
        // connectorRevenueEnabled, which counts only a JSON boolean).
        bidders[adNetwork] = Config.Bidder(
            // A duplicate entry without `initData` keeps the earlier entry's init data.
            initData = if (initDataJson.length() == 0 && prior != null) prior.initData else initDataJson.toBundle(),
            softInitTimeoutMs = softInitTimeoutMs
                ?: prior?.softInitTimeoutMs
                ?: 5000L,
            bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs
                ?: prior?.bidRequestExtrasTimeoutMs
                ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS,
            probeHosts = unionHosts(prior?.probeHosts, probeHosts),
            tokenStrategy = strategyResolution[adNetwork]?.strategy ?: DEFAULT_TOKEN_STRATEGY,
            tokenMaxAgeMs = tokenMaxAgeMs
                ?: prior?.tokenMaxAgeMs?.takeIf { !maxAgePresent }
                ?: DEFAULT_TOKEN_MAX_AGE_MS,
            connectorRevenueEnabled = (bidderJson.opt("connectorRevenueEnabled") as? Boolean)
                ?: prior?.connectorRevenueEnabled
                ?: true,
        )
    }
    // Returns a map with one merged bidder per network.
    return bidders
}

/**
 * Maps the `adUnits` array into a map keyed by ad-unit id. Each unit's
 * `id`/`name` are read once and supplied to the type-specific subclass
 * constructor. Timing and optimization fields use lenient defaults via
 * `optXxx()`. Unknown `type` strings are logged and skipped.
 */
private fun JSONArray.toAdUnits(
    mediators: List<Config.Mediator>?,
): Map<String, Config.AdUnit> {
    // Keyed by ad-unit id, so a later unit with the same id and a known type replaces the earlier
    // one.
    val result = mutableMapOf<String, Config.AdUnit>()

    for (i in 0 until length()) {
        val adUnitJson = getJSONObject(i)
        // id and name are required: getString throws when either is missing, which fails the whole
        // config, not just this unit.
        val adUnitId: String = adUnitJson.getString("id")
        val adUnitName: String = adUnitJson.getString("name")

        // Missing or non-numeric timeouts fall back to 10000 ms each.
        val adResponseTimeoutMillis = adUnitJson.optInt("bidResponseTimeoutMs", 10000)
        val adapterLoadTimeoutMillis = adUnitJson.optInt("adLoadTimeoutMs", 10000)
        // One retry is the default when the field is absent.
        val bidRequestMaxRetries = adUnitJson.optInt("bidRequestMaxRetries", 1)
        val showConfirmationTimeoutMillis = adUnitJson.optInt("showTimeoutMs", DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS)

        // Optimization / feature flags shared by the base AdUnit subtypes.
        val arbiterEnabled = adUnitJson.optBoolean("arbiterEnabled", false)
        // Flags read once here are shared by every unit type in the when below.
        val adCacheEnabled = adUnitJson.optBoolean("adCacheEnabled", false)
        // Negative values become 0 as well: -5 gives 0, and 0 is the value used for "unset".
        val cacheTtlMs = adUnitJson.optInt("cacheTtlMs", 0).takeIf { it > 0 } ?: 0
        val preloadEnabled = adUnitJson.optBoolean("preloadEnabled", false)
        // Same rule as cacheTtlMs: any non-positive value is stored as 0.
        val maxConcurrentLoads = adUnitJson.optInt("maxConcurrentLoads", 0).takeIf { it > 0 } ?: 0
        // Used by interstitial, rewarded and app-open units.
        val postBidEnabled = adUnitJson.optBoolean("postBidEnabled", false)

        // type is required; a missing type throws, while an unrecognised type only skips this
        // unit.
        val adUnitType: String = adUnitJson.getString("type")

        // Matching is case-insensitive after uppercase(): "banner" and "Banner" both give a
        // Banner, and "native_reel" maps to the same Native unit as "native". Only interstitial
        // and rewarded units receive a load plan.
        val adUnit: Config.AdUnit? = when (adUnitType.uppercase()) {
            "BANNER" -> Config.AdUnit.AdView.Banner(
                id = adUnitId,
                name = adUnitName,
                bidResponseTimeoutMillis = adResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = adUnitJson.optInt("bannerRefreshRateMs", 30000),
                autoRefreshDisabled = adUnitJson.optBoolean("bannerAutoRefreshDisabled", false),
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )
            "MREC" -> Config.AdUnit.AdView.MREC(
                id = adUnitId,
                name = adUnitName,
                bidResponseTimeoutMillis = adResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = adUnitJson.optInt("bannerRefreshRateMs", 30000),
                autoRefreshDisabled = adUnitJson.optBoolean("bannerAutoRefreshDisabled", false),
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )
            "INTERSTITIAL" -> Config.AdUnit.Interstitial(
                id = adUnitId,
                name = adUnitName,
                bidResponseTimeoutMillis = adResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                showConfirmationTimeoutMillis = showConfirmationTimeoutMillis,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                postBidEnabled = postBidEnabled,
                loadPlan = adUnitJson.parseLoadPlan(adUnitId, mediators),
            )
            "REWARDED" -> {
                // A missing reward amount gives 0 and a missing currency gives an empty string.
                val reward = CXReward(
                    amount = adUnitJson.optInt("rewardAmount", 0),
                    currency = adUnitJson.optString("rewardCurrency", ""),
                )
                // Rewarded units carry the same shared fields as interstitials, plus the reward
                // built above.
                Config.AdUnit.Rewarded(
                    id = adUnitId,
                    name = adUnitName,
                    bidResponseTimeoutMillis = adResponseTimeoutMillis,
                    adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    reward = reward,
                    showConfirmationTimeoutMillis = showConfirmationTimeoutMillis,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = adUnitJson.parseLoadPlan(adUnitId, mediators),
                )
            }
            "APP_OPEN" -> Config.AdUnit.AppOpen(
                id = adUnitId,
                name = adUnitName,
                bidResponseTimeoutMillis = adResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                showConfirmationTimeoutMillis = showConfirmationTimeoutMillis,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                postBidEnabled = postBidEnabled,
            )
            "NATIVE", "NATIVE_REEL" -> Config.AdUnit.Native(
                id = adUnitId,
                name = adUnitName,
                bidResponseTimeoutMillis = adResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )
            else -> {
                // An unknown type is logged as a warning instead of thrown, so the rest of the
                // config still parses.
                CXLogger.w(
                    "JSONArray.toAdUnits()",
                    "unknown ad unit type: $adUnitType",
                )
                // Null here means nothing is stored for this id.
                null
            }
        }

        // Only units with a recognised type are added to the result.
        adUnit?.let { result[adUnitId] = it }
    }

    return result
}

/**
 * A missing metrics array gives an all-default MetricsConfig.
 */
private fun JSONArray?.toMetricsConfig(): Config.MetricsConfig {
    if (this == null) {
        return Config.MetricsConfig()
    }

    // Only the first element of the array is read; a first element that is not an object leaves
    // every value at its default below.
    val metricsJsonObject = this.optJSONObject(0)
    val sdkAPICalls = metricsJsonObject?.optJSONObject("sdkAPICalls")
    val networkCalls = metricsJsonObject?.optJSONObject("networkCalls")
    val bidReq = networkCalls?.optJSONObject("bidReq")
    val initSdkReq = networkCalls?.optJSONObject("initSdkReq")
    val adapterInit = networkCalls?.optJSONObject("adapterInit")
    val adapterLoad = networkCalls?.optJSONObject("adapterLoad")
    val adapterError = networkCalls?.optJSONObject("adapterError")
    val timeToFirstAd = networkCalls?.optJSONObject("timeToFirstAd")
    val bidToken = networkCalls?.optJSONObject("bidToken")

    // Each enabled flag has three states: null when its block or its "enabled" key is missing,
    // otherwise the value of optBoolean. A present but non-boolean "enabled" therefore reads as
    // false, not null.
    return Config.MetricsConfig(
        sendIntervalSeconds = metricsJsonObject?.optLong("sendIntervalSeconds", 60L) ?: 60L,
        maxQueueSize = metricsJsonObject?.optInt("maxQueueSize", 300) ?: 300,
        sampleRate = metricsJsonObject?.optDouble("sampleRate", 1.0) ?: 1.0,
        
        sdkApiCallsEnabled = sdkAPICalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsEnabled = networkCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        
        networkCallsBidReqEnabled = bidReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsInitSdkReqEnabled = initSdkReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        
        networkCallsAdapterInitEnabled = adapterInit?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterLoadEnabled = adapterLoad?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterErrorEnabled = adapterError?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        
        networkCallsTimeToFirstAdEnabled = timeToFirstAd?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsBidTokenEnabled = bidToken?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
    )
}

/**
 * An absent deviceConfig block gives the defaults from the no-argument constructor.
 */
private fun JSONObject?.toDeviceConfig(): Config.DeviceConfig {
    if (this == null) {
        return Config.DeviceConfig()
    }

    // test is true for a JSON true or any non-zero number: "test": 1 fails optBoolean but optInt
    // gives 1, so test is true; "test": 0 gives false.
    return Config.DeviceConfig(
        test = optBoolean("test", false) || optInt("test", 0) != 0,
        debug = optBoolean("debug", false),
        cachedInitEnabled = optBoolean("cachedInitEnabled", false),
        optimisticLoadingEnabled = optBoolean("optimisticLoadingEnabled", false),
        maxConcurrentLoadsPerAdUnit = optInt("maxConcurrentLoadsPerAdUnit", 0).takeIf { it > 0 } ?: 0,
        // Only a JSON boolean counts; any other value falls back to the default.
        omidInlineVideoEnabled = (opt("omidInlineVideoEnabled") as? Boolean) ?: false,
        // Only a JSON boolean counts; any other value falls back to the default.
        inlineVideoMuteEnabled = (opt("inlineVideoMuteEnabled") as? Boolean) ?: true,
    )
}

/**
 * An absent block gives null, so no remote log config exists.
 */
private fun JSONObject?.toRemoteLogConfig(): RemoteLogConfig? {
    if (this == null) return null

    // Both a missing and a non-boolean "enabled" count as disabled.
    val enabled = optBoolean("enabled", false)
    if (!enabled) {
        // Keep config minimal: if remote logging is disabled, we can ignore the block.
        return null
    }

    // Blank filters are dropped but the rest are kept untrimmed; a missing array gives an empty
    // list.
    val messageFilters: List<String> = optJSONArray("messageFilters")?.let { array ->
        (0 until array.length()).mapNotNull { i ->
            array.optString(i).takeIf { it.isNotBlank() }
        }
    } ?: emptyList()

    // The level is case-insensitive, and any unknown text, like a missing key, selects VERBOSE.
    val minLevelString = optString("minLevel", "verbose").lowercase()
    val minLevel = when (minLevelString) {
        "verbose" -> CloudXLogLevel.VERBOSE
        "debug" -> CloudXLogLevel.DEBUG
        "info" -> CloudXLogLevel.INFO
        "warn" -> CloudXLogLevel.WARN
        "error" -> CloudXLogLevel.ERROR
        else -> CloudXLogLevel.VERBOSE
    }

    // Only positive values are kept.
    val durationSeconds = if (has("durationSeconds")) {
        // A present but non-numeric value reads as 0 and therefore also becomes null.
        optLong("durationSeconds").takeIf { it > 0L }
    } else {
        null
    }

    // Only positive values are kept.
    val maxEntries = if (has("maxEntries")) {
        // Same rule as durationSeconds: zero, negative or non-numeric values become null.
        optInt("maxEntries").takeIf { it > 0 }
    } else {
        null
    }

    // Built only when remote logging is enabled.
    return RemoteLogConfig(
        minLevel = minLevel,
        messageFilters = messageFilters,
        durationSeconds = durationSeconds,
        maxEntries = maxEntries,
    )
}

/**
 * An absent block gives the defaults from the no-argument constructor.
 */
private fun JSONObject?.toTelemetryMetricsConfig(): TelemetryMetricsConfig {
    if (this == null) {
        return TelemetryMetricsConfig()
    }

    // Per-metric settings are keyed by the metric name as it appears in the JSON.
    val metrics = mutableMapOf<String, TelemetryMetricConfig>()
    // Entries whose value is not an object are skipped; each sample rate is clamped to 0..1, so
    // 1.5 becomes 1.0 and -0.2 becomes 0.0.
    optJSONObject("metrics")?.let { mObj ->
        mObj.keys().forEach { key ->
            mObj.optJSONObject(key)?.let { metricObj ->
                metrics.put(
                    key,
                    TelemetryMetricConfig(
                        sampleRate = metricObj.optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
                    ),
                )
            }
        }
    }

    // The top-level "sampleRate" becomes the global rate; the interval and queue size are raised
    // to at least 1, so 0 or negative values become 1.
    return TelemetryMetricsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", 60L).coerceAtLeast(1L),
        maxQueueSize = optInt("maxQueueSize", 300).coerceAtLeast(1),
        globalSampleRate = optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
        metrics = metrics,
    )
}

/**
 * An absent block gives the defaults from the no-argument constructor.
 */
private fun JSONObject?.toTelemetryEventsConfig(): TelemetryEventsConfig {
    if (this == null) {
        return TelemetryEventsConfig()
    }

    val oncePerAuctionArray = optJSONArray("oncePerAuctionEvents")
    // Blank names are dropped and repeats collapse into one set member; a missing array gives an
    // empty set.
    val oncePerAuctionEvents = oncePerAuctionArray?.let { array ->
        (0 until array.length()).mapNotNull { i ->
            array.optString(i).takeIf { it.isNotBlank() }
        }.toSet()
    } ?: emptySet()

    // Lower bounds: retries at least 0, base delay at least 0.1 s, and store size at least 1024
    // bytes. The store size defaults to 5 × 1024 × 1024 = 5242880 bytes.
    return TelemetryEventsConfig(
        maxRetries = optInt("maxRetries", 3).coerceAtLeast(0),
        retryBaseDelaySeconds = optDouble("retryBaseDelaySeconds", 1.0).coerceAtLeast(0.1),
        maxPendingStoreSizeBytes = optLong("maxPendingStoreSizeBytes", 5L * 1024L * 1024L).coerceAtLeast(1024L),
        oncePerAuctionEvents = oncePerAuctionEvents,
    )
}

/**
 * An absent block gives the defaults; present values below 1 are raised to 1.
 */
private fun JSONObject?.toTelemetryLogsConfig(): TelemetryLogsConfig {
    if (this == null) {
        return TelemetryLogsConfig()
    }

    // Defaults are a 300-entry buffer and a 10-second flush interval.
    return TelemetryLogsConfig(
        maxBufferSize = optInt("maxBufferSize", 300).coerceAtLeast(1),
        flushIntervalSeconds = optLong("flushIntervalSeconds", 10L).coerceAtLeast(1L),
    )
}

/**
 * An absent block gives the defaults from the no-argument constructor.
 */
private fun JSONObject?.toAdCacheConfig(): Config.AdCacheConfig {
    if (this == null) {
        return Config.AdCacheConfig()
    }
    // Both switches default to false when missing or not readable as booleans.
    return Config.AdCacheConfig(
        enabled = optBoolean("enabled", false),
        preloadEnabled = optBoolean("preloadEnabled", false),
        // Clamped to 0..100.
        preloadCommitRateFloorPct = optInt("preloadCommitRateFloorPct", 0).coerceIn(0, 100),
    )
}
