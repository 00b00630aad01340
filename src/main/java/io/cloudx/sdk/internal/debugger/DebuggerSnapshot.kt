package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata

/**
 * Read-only snapshot of the state that the debugger renders.
 */
internal data class DebuggerSnapshot(
    val sdkVersion: String,
    val pluginVersion: String?,
    val testModeEnabled: Boolean,
    val forceTestMode: Boolean?,
    val verboseLogging: Boolean,
    val accountId: String,
    val accountName: String,
    val appInfo: AppInfo?,
    val device: DeviceInfoRow,
    val cmpName: String?,
    /**
     * Raw TCF consent presence. GPP data surfaces separately via [hasGppData] /
     * [gppSectionIds]; the aggregate [hasConsentData] OR's both.
     */
    val hasTcData: Boolean,
    /**
     * Raw GPP presence. Independent of [hasTcData].
     */
    val hasGppData: Boolean,
    /**
     * GPP applicable section ids, or null if none were recorded. Empty
     * list ≠ null: an empty list means a GPP record with no sections; null
     * means no section ids at all.
     *
     * Used by [hasTcfConsent] to recognize a TCF EU signal surfaced via GPP.
     */
    val gppSectionIds: List<Int>?,
    /**
     * Manually set user consent flag, or null if not set.
     */
    val manualHasUserConsent: Boolean?,
    /**
     * Manually set "do not sell" flag, or null if not set.
     */
    val manualDoNotSell: Boolean?,
    val adUnits: List<Config.AdUnit>,
    /**
     * Per-ad-unit feature set surfaced by the debugger.
     */
    val adUnitFeatures: Map<String, AdUnitFeatures>,
    val networks: List<NetworkRow>,
) {
    /**
     * Every NetworkRow holds one of these values, and networksIn groups rows by it.
     */
    enum class Bucket { Complete, Incomplete, Missing, NotConfigured }

    /**
     * Looked up in adUnitFeatures by a String key. An ad unit with no entry there has no features
     * to show. cacheTtlMs is nullable, so no TTL may have been recorded.
     */
    data class AdUnitFeatures(
        val arbiterEnabled: Boolean,
        val postBidEnabled: Boolean,
        val adCacheEnabled: Boolean,
        val preloadEnabled: Boolean,
        val cacheTtlMs: Int?,
        val maxConcurrentLoads: Int,
    )

    /**
     * apiLevel is a separate Int, so it can be compared numerically without parsing osVersion.
     */
    data class DeviceInfoRow(
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val apiLevel: Int,
    )

    /**
     * A network row in the snapshot — what the card renders.
     */
    data class NetworkRow(
        val network: AdNetwork,
        val metadata: AdapterMetadata?,
        val configured: Boolean,
        val compatibility: AdapterCompatibility?,
        val initStatus: AdapterInitStatus,
        val formats: Set<AdType>,
        val bucket: Bucket,
        /** Why the row is incomplete, if a reason is known. */
        val incompleteReason: IncompleteReason?,
        val sharedAdapterWith: AdNetwork?,
    ) {
        /**
         * Nothing here ties this reason to the Incomplete bucket, so a row's incompleteReason can
         * be null even when it is in that bucket.
         */
        enum class IncompleteReason { InitializerMissing, InitFailed, NoAdFormats }

        /**
         * Decided by the network alone: only CloudX counts, whatever its metadata, configuration
         * or init status.
         */
        val isBuiltInRenderer: Boolean get() = network == AdNetwork.CloudX
    }

    /** True if any consent signal is present (TC string OR GPP record). */
    val hasConsentData: Boolean get() = hasTcData || hasGppData

    /**
     * True if a TCF consent signal is present: either a raw TC string
     * ([hasTcData]), or a GPP record whose section ids contain 2.
     */
    val hasTcfConsent: Boolean
        get() = hasTcData ||
                (hasGppData && (gppSectionIds ?: emptyList()).contains(2))

    /**
     * Keeps the order of networks and returns an empty list when no row has this bucket. Each row
     * carries exactly one bucket, so calling this for every Bucket value splits the networks with
     * no overlap.
     */
    fun networksIn(bucket: Bucket): List<NetworkRow> = networks.filter { it.bucket == bucket }
}
