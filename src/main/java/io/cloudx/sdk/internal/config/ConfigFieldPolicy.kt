package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Classifies every [Config] field by what a change to it means for a running process:
 *  - [LIVE]     — a change takes effect without a restart.
 *  - [COLD]     — a change is recognized but only takes effect after a restart; [pinCold]
 *                 keeps the current value.
 *  - [METADATA] — live fields that are excluded from the hot diff.
 */
internal object ConfigFieldPolicy {

  /** Live Config fields (top-level property name → reader); a change needs no restart. */
  val LIVE: Map<String, (Config) -> Any?> = mapOf(
    "accountName" to Config::accountName,
    "country" to Config::country,
    "configPayload" to Config::configPayload,
    "auctionEndpointUrl" to Config::auctionEndpointUrl,
    "arbiterEndpointUrl" to Config::arbiterEndpointUrl,
    "arbiterTimeoutMs" to Config::arbiterTimeoutMs,
    "neftaInitUrl" to Config::neftaInitUrl,
    "sdkInitEndpointUrl" to Config::sdkInitEndpointUrl,
    "sdkBidReqEndpointUrl" to Config::sdkBidReqEndpointUrl,
    "sdkLoadSuccessEndpointUrl" to Config::sdkLoadSuccessEndpointUrl,
    "sdkLossEndpointUrl" to Config::sdkLossEndpointUrl,
    "sdkOrchestrationStartEndpointUrl" to Config::sdkOrchestrationStartEndpointUrl,
    "sdkMediatorAttemptEndpointUrl" to Config::sdkMediatorAttemptEndpointUrl,
    "sdkOrchestratorSelectionEndpointUrl" to Config::sdkOrchestratorSelectionEndpointUrl,
    "sdkImpressionEndpointUrl" to Config::sdkImpressionEndpointUrl,
    "sdkClickEndpointUrl" to Config::sdkClickEndpointUrl,
    "sdkRewardEndpointUrl" to Config::sdkRewardEndpointUrl,
    "sdkAdRevenueEndpointUrl" to Config::sdkAdRevenueEndpointUrl,
    "sdkGamAuctionResultEndpointUrl" to Config::sdkGamAuctionResultEndpointUrl,
    "sdkErrorEndpointUrl" to Config::sdkErrorEndpointUrl,
    "sdkMetricsEndpointUrl" to Config::sdkMetricsEndpointUrl,
    "sdkCrashEndpointUrl" to Config::sdkCrashEndpointUrl,
    "sdkLogEndpointUrl" to Config::sdkLogEndpointUrl,
    // Hot view of each bidder, so a change in a cold-only bidder field never shows up as a hot
    // diff (it surfaces as a bidders.* cold entry instead).
    "bidders" to { c: Config -> c.bidders.mapValues { (_, b) -> b.hotView() } },
    "adUnits" to Config::adUnits,
    "metrics" to Config::metrics,
    // test/debug are cleared here; a flip of either is reported as a cold entry instead.
    "deviceConfig" to { c: Config -> c.deviceConfig.copy(test = false, debug = false) },
    "remoteLogConfig" to Config::remoteLogConfig,
    "telemetryMetricsConfig" to Config::telemetryMetricsConfig,
    "telemetryEventsConfig" to Config::telemetryEventsConfig,
    "telemetryLogsConfig" to Config::telemetryLogsConfig,
    "adCacheConfig" to Config::adCacheConfig,
    "tokenPrefetchEnabled" to Config::tokenPrefetchEnabled,
    "tokenRefillEnabled" to Config::tokenRefillEnabled,
    "inSessionConfigApplyEnabled" to Config::inSessionConfigApplyEnabled,
    "serverTimeMs" to Config::serverTimeMs,
    "rawJson" to Config::rawJson,
    "configRevision" to Config::configRevision,
  )

  /** [LIVE] fields that are recorded but never reported as hot changes. */
  val METADATA: Set<String> = setOf("serverTimeMs", "rawJson", "configRevision")

  /** Fields that only take effect after a restart; [pinCold] keeps them from the current config. */
  val COLD: Map<String, (Config) -> Any?> = mapOf(
    "accountId" to Config::accountId,
    "mediators" to Config::mediators,
  )

  /** Bidder fields treated as cold. */
  val BIDDER_COLD_FIELDS: Set<String> = setOf("initData")

  /** Cold entry reported when the new config adds a bidder. */
  const val BIDDERS_ADDED = "bidders.added"

  /** Cold entry reported when a bidder's initData changes. */
  const val BIDDERS_INIT_DATA = "bidders.initData"

  /** Cold entry reported when DeviceConfig.test flips. */
  const val DEVICE_CONFIG_TEST = "deviceConfig.test"

  /** Cold entry reported when DeviceConfig.debug flips. */
  const val DEVICE_CONFIG_DEBUG = "deviceConfig.debug"

  /** Field path listed in [IGNORED]. */
  const val AD_UNITS_CACHE_TTL_MS = "adUnits.cacheTtlMs"

  /** Cold entries for bidder and device-config sub-parts. */
  val COLD_PARTS: Set<String> = setOf(BIDDERS_ADDED, BIDDERS_INIT_DATA, DEVICE_CONFIG_TEST, DEVICE_CONFIG_DEBUG)

  /** Field paths that are ignored. */
  val IGNORED: Set<String> = setOf(AD_UNITS_CACHE_TTL_MS)

  /** Classify what differs between two configs. */
  fun diff(old: Config, new: Config): ConfigDiff {
    // METADATA fields are read by LIVE but filtered out first, so a new serverTimeMs, rawJson or
    // configRevision alone yields an empty hot list.
    val hot = LIVE.filterKeys { it !in METADATA }
      .filter { (_, read) -> !ConfigEquality.deepEquals(read(old), read(new)) }
      .keys.sorted()

    // Each cold check adds at most one entry, so the list never repeats a name; sorting makes the
    // result independent of map iteration order.
    val cold = buildList {
      COLD.forEach { (name, read) ->
        if (!ConfigEquality.deepEquals(read(old), read(new))) add(name)
      }
      // A bidder the old config lacked counts as added.
      if ((new.bidders.keys - old.bidders.keys).isNotEmpty()) add(BIDDERS_ADDED)
      // initData changed for a bidder present on both sides.
      if (old.bidders.any { (network, bidder) ->
          new.bidders[network]?.let { !ConfigEquality.deepEquals(bidder.initData, it.initData) } == true
        }
      ) add(BIDDERS_INIT_DATA)
      // A test/debug flip only applies after a restart.
      if (old.deviceConfig.test != new.deviceConfig.test) add(DEVICE_CONFIG_TEST)
      // With both flags flipped, both DEVICE_CONFIG_TEST and DEVICE_CONFIG_DEBUG are reported, as
      // two separate entries.
      if (old.deviceConfig.debug != new.deviceConfig.debug) add(DEVICE_CONFIG_DEBUG)
    }.sorted()

    // Removed bidders add no cold entry; they show only as a hot bidders change because their hot
    // view disappears.
    return ConfigDiff(hot, cold)
  }

  /**
   * Returns [candidate] with the cold fields kept from [current]: accountId, mediators,
   * DeviceConfig test/debug, and each bidder's initData. A bidder without initData in
   * [current] falls back to [firstSeenInitData]; if neither has a value, the candidate
   * bidder is kept as is.
   */
  fun pinCold(
    current: Config,
    candidate: Config,
    firstSeenInitData: Map<AdNetwork, Bundle> = emptyMap(),
  ): Config {
    // accountId and mediators come from current even when candidate differs, so a cold change
    // stays reported by diff until a restart builds a fresh config.
    val accountId = current.accountId
    val mediators = current.mediators
    // Copying from candidate keeps its live device fields while test and debug stay pinned,
    // matching the cleared view LIVE uses for deviceConfig.
    val deviceConfig = candidate.deviceConfig.copy(
      test = current.deviceConfig.test,
      debug = current.deviceConfig.debug,
    )
    // A bidder only in candidate has no current initData and no first-seen entry, so it keeps its
    // own initData; a bidder dropped from candidate stays dropped, since only candidate keys are
    // mapped.
    val bidders = candidate.bidders.mapValues { (network, bidder) ->
      val pinnedInitData = current.bidders[network]?.initData
        ?: firstSeenInitData[network]
        ?: return@mapValues bidder
      // Only initData is pinned; the other bidder fields come from candidate, so hot bidder
      // changes still apply.
      bidder.copy(initData = pinnedInitData)
    }

    // The result is candidate with just the cold fields replaced, so diff(current, result) should
    // list no cold entries except bidders.added, which pinning cannot undo.
    return candidate.copy(
      accountId = accountId,
      bidders = bidders,
      deviceConfig = deviceConfig,
      mediators = mediators,
    )
  }
}
