package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.toJsonObject
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON body of a v2 bid request (id, configPayload, sdk, session, load)
 * on the IO context via [withIOContext].
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadToken: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore? = null,
    private val bidderReachabilityStore: BidderReachabilityStore? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
) {

    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
        orchestrationId: String? = null,
    ): BidRequestPayload = withIOContext {
        // Device info and advertising id are fetched here, but neither is written into the body.
        deviceInfoProvider.getDeviceInfo()
        val aid = advertisingIdProvider.getAdvertisingId()

        val sessionMetrics = sessionMetricsTracker.getMetrics()
        // The session metrics are read once and reused, so every field in the session block comes
        // from the same snapshot.
        val sdkBlock = sdkBlockProvider.create().toJson()
        val sessionBlock = buildSessionBlock(sessionMetrics)

        // Filled by buildLoadBlock with the token slots that were emptied while collecting.
        val emptiedTokenSlots = mutableSetOf<BidTokenRefillTarget>()
        val loadBlock = buildLoadBlock(
            adUnitId = adUnitId,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
            emptiedTokenSlots = emptiedTokenSlots,
        )

        // Keys are written in a fixed order, but org.json's JSONObject does not guarantee key
        // order in toString().
        val body = JSONObject()
        body.put("id", auctionId)
        body.put("configPayload", configPayloadToken)
        body.put("sdk", sdkBlock)
        body.put("session", sessionBlock)
        body.put("load", loadBlock)
        // The set is copied with toSet() so later changes to the local mutable set never reach the
        // returned payload.
        BidRequestPayload(bodyJson = body.toString(), emptiedTokenSlots = emptiedTokenSlots.toSet())
    }

    private fun buildSessionBlock(sessionMetrics: SessionMetrics): JSONObject {
        val depthByFormat = JSONObject()
        // Counts are floats; only strictly positive ones are sent, truncated to whole numbers, so
        // 2.7 is sent as 2 and 0.4 as 0.
        if (sessionMetrics.bannerImpressionCount > 0f) depthByFormat.put("banner", sessionMetrics.bannerImpressionCount.toInt())
        if (sessionMetrics.mrecImpressionCount > 0f) depthByFormat.put("mrec", sessionMetrics.mrecImpressionCount.toInt())
        if (sessionMetrics.interstitialImpressionCount > 0f) depthByFormat.put("interstitial", sessionMetrics.interstitialImpressionCount.toInt())
        if (sessionMetrics.appOpenImpressionCount > 0f) depthByFormat.put("app_open", sessionMetrics.appOpenImpressionCount.toInt())
        if (sessionMetrics.rewardedImpressionCount > 0f) depthByFormat.put("rewarded", sessionMetrics.rewardedImpressionCount.toInt())
        // A zero-count format entry is omitted like the others.
        if (sessionMetrics.nativeImpressionCount > 0f) depthByFormat.put("native", sessionMetrics.nativeImpressionCount.toInt())

        val session = JSONObject()
        session.put("depthByFormat", depthByFormat)
        // depthTotal is taken from the tracker's own total, not summed from the per-format counts
        // above, so it is sent even when depthByFormat is empty.
        session.put("depthTotal", sessionMetrics.totalImpressionCount.toInt())
        session.put("durationSeconds", sessionMetrics.durationSeconds)

        // hashedUserId and keyValues are nested under session.user. The entire
        // `user` object is omitted when both hashedUserId and the user key values
        // are empty.
        val hashedUserId = SdkKeyValueState.hashedUserId
        // Both maps are copied with toMap() before use, so the emptiness checks and the JSON built
        // below see the same contents even if the shared state changes meanwhile.
        val userKeyValues = SdkKeyValueState.userKeyValues.toMap()
        val appKeyValues = SdkKeyValueState.appKeyValues.toMap()
        // A blank hashedUserId counts as absent, so a whitespace-only id alone never creates the
        // user object.
        val hasUser = !hashedUserId.isNullOrBlank() || userKeyValues.isNotEmpty()
        if (hasUser) {
            val user = JSONObject()
            if (!hashedUserId.isNullOrBlank()) user.put("hashedUserId", hashedUserId)
            if (userKeyValues.isNotEmpty()) user.put("keyValues", JSONObject(userKeyValues))
            session.put("user", user)
        }
        // App-scoped key values, placed beside user. Omitted entirely when empty.
        if (appKeyValues.isNotEmpty()) {
            session.put("appKeyValues", JSONObject(appKeyValues))
        }
        return session
    }

    private suspend fun buildLoadBlock(
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
        orchestrationId: String?,
        emptiedTokenSlots: MutableSet<BidTokenRefillTarget>,
    ): JSONObject {
        // The format string is computed once and reused for the native check below.
        val format = adType.toV2Format()
        val load = JSONObject()
        load.put("adUnitId", adUnitId)
        load.put("format", format)
        // A blank orchestrationId is treated as absent and the key is omitted.
        if (!orchestrationId.isNullOrBlank()) load.put("orchestrationId", orchestrationId)
        // arbiterEnabled is written only when true; a false value leaves the key out rather than
        // sending false.
        if (arbiterEnabled) load.put("arbiterEnabled", true)
        // Banner / MREC ad unit size — sent only for view formats.
        if (adType is AdType.AdView) {
            load.put("w", adType.size.w)
            load.put("h", adType.size.h)
        }
        // Native bid requests carry a nativeRequirements block.
        if (format == "native") {
            val nativeRequirements = JSONObject()
            nativeRequirements.put("template", "medium")
            load.put("nativeRequirements", nativeRequirements)
        }
        neftaService?.let { nefta ->
            val snapshot = nefta.incrementAndSnapshotState()
            val neftaBlock = JSONObject()
            neftaBlock.put("nuid", snapshot.nuid)
            neftaBlock.put("session_id", snapshot.sessionId)
            neftaBlock.put("ad_opportunity_id", snapshot.adOpportunityId)
            neftaBlock.put("session_start_time", snapshot.sessionStartTime)
            load.put("nefta", neftaBlock)
        }
        // The publisher callback runs on each request; when the conversion yields null the
        // localExtraParameters key is omitted.
        val pubExtras = toPubBidRequestExtrasJson(pubBidRequestExtrasProvider())
        pubExtras?.let { load.put("localExtraParameters", it) }

        // The slots emptied by the collect are handed back to the caller.
        val (bidderSignals, emptiedSlots) = collectBidderSignals(adUnitId, adType)
        // The caller's set is filled here rather than returned, because buildLoadBlock already
        // returns the load object; duplicate slots collapse in the set.
        emptiedTokenSlots += emptiedSlots
        if (bidderSignals.length() > 0) {
            load.put("bidderSignals", bidderSignals)
        }

        // Probe evidence; the key is omitted entirely when there is no evidence.
        collectBidderReachability()?.let { load.put("bidderReachability", it) }

        // Adapter metadata; the key is omitted when no adapter is present.
        val adapters = collectAdapterMetadata()
        if (adapters.length() > 0) {
            load.put("adapters", adapters)
        }

        // Google waterfall fills; the key is omitted when the store holds nothing.
        collectGoogleWaterfallFills()?.let { load.put("googleWaterfall", it) }

        return load
    }

    /**
     * The `googleWaterfall` block: one fill per ad unit with its last realized eCPM and
     * precision, taken from the realized-price store. `null` when the store is absent or empty.
     */
    private fun collectGoogleWaterfallFills(): JSONObject? {
        val snapshot = realizedPriceStore?.entries().orEmpty()
        // An absent store and an empty one are handled alike through orEmpty().
        if (snapshot.isEmpty()) return null
        val fills = JSONArray()
        for ((adUnitId, price) in snapshot) {
            val fill = JSONObject()
            fill.put("adUnitId", adUnitId)
            fill.put("lastRealizedEcpm", price.cpm)
            fill.put("lastRealizedPrecision", price.precision)
            fills.put(fill)
        }
        return JSONObject().apply { put("fills", fills) }
    }

    /**
     * `load.bidderReachability` — the probe-evidence block, or `null` when the store is absent,
     * holds no reading, or has no evidence for any host.
     */
    private fun collectBidderReachability(): JSONObject? {
        val reading = bidderReachabilityStore?.read() ?: return null
        if (reading.evidence.isEmpty()) return null

        val out = JSONObject()
        reading.evidence.forEach { (key, hosts) ->
            if (hosts.isEmpty()) return@forEach
            val hostArray = JSONArray()
            hosts.forEach { r ->
                hostArray.put(
                    JSONObject().apply {
                        put("host", r.host)
                        put("systemOutcome", r.systemOutcome.wireValue)
                        // Nullable fields are written only when present, so a missing class or
                        // reason is omitted rather than sent as null.
                        r.systemClass?.let { put("systemClass", it.wireValue) }
                        r.systemFailureReason?.let { put("systemFailureReason", it.wireValue) }
                        put("systemElapsedMs", r.systemElapsedMs)
                        put("upstreamOutcome", r.upstreamOutcome.wireValue)
                        r.upstreamClass?.let { put("upstreamClass", it.wireValue) }
                        r.upstreamFailureReason?.let { put("upstreamFailureReason", it.wireValue) }
                        put("upstreamElapsedMs", r.upstreamElapsedMs)
                        r.addressesOverlap?.let { put("addressesOverlap", it) }
                        put("elapsedMs", r.elapsedMs)
                        // ageMs belongs to the whole reading, so every host entry in every group
                        // repeats the same value.
                        put("ageMs", reading.ageMs)
                        put("probeGeneration", r.probeGeneration)
                    },
                )
            }
            out.put(key.toBidRequestString(), hostArray)
        }
        // Evidence can be non-empty yet yield no keys when all host lists are empty, so emptiness
        // is checked again on the output.
        return if (out.length() > 0) out else null
    }

    // Maps the internal AdType to the v2 wire format string. Exhaustive `when`
    // over the sealed AdType.
    private fun AdType.toV2Format(): String = when (this) {
        // Adding an AdType subtype without a branch here fails compilation, since the when is used
        // as an expression.
        AdType.AdView.Banner -> "banner"
        AdType.AdView.MREC -> "mrec"
        AdType.Interstitial -> "interstitial"
        AdType.AppOpen -> "app_open"
        AdType.Rewarded -> "rewarded"
        AdType.Native -> "native"
    }

    private suspend fun collectBidderSignals(
        adUnitId: String,
        adType: AdType,
    ): Pair<JSONObject, Set<BidTokenRefillTarget>> {
        val collected = adapterBidRequestExtrasCollector.collect(
            adUnitId = adUnitId,
            adFormat = adType.toCloudXAdFormat(),
        )
        val out = JSONObject()
        collected.extras.forEach { (key, value) ->
            val json = value.toJsonObject()
            // An adapter whose extras render to an empty object is left out, and when none remain
            // the caller omits bidderSignals.
            if (json.length() > 0) out.put(key.toBidRequestString(), json)
        }
        return out to collected.emptiedSlots
    }

    /**
     * Adapter metadata from [adapterMetadataResolver], rendered as a JSON array of adapter
     * objects.
     */
    private fun collectAdapterMetadata(): JSONArray {
        val out = JSONArray()
        adapterMetadataResolver.resolve().forEach { metadata -> out.put(metadata.toJsonObject()) }
        return out
    }

}
