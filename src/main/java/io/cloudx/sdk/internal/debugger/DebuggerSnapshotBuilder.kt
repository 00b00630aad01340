/*
 * Builds a one-off debugger snapshot from the config, the adapter readiness registry, the adapter
 * factories, the installed adapter metadata and privacy values passed in by the caller. `build`
 * copies scalar values straight into the snapshot and delegates to `featuresOf` for each ad unit
 * and to `buildNetworkRows` for each network. For each known network, `buildNetworkRows` works out
 * compatibility, whether an initializer was resolved, any shared adapter, the formats and the init
 * status. It then passes these to `bucketFor`, and passes that bucket to `incompleteReasonFor`.
 * The only state kept between calls is `buildInfo`, so each call reflects only the arguments it
 * receives.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.supportsAppOpen
import io.cloudx.sdk.internal.privacy.CmpDirectory
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Builds a [DebuggerSnapshot] from the active [Config], the [AdapterReadinessRegistry],
 * the [AdapterFactories], the installed adapter metadata and the given privacy state.
 */
internal class DebuggerSnapshotBuilder(
    private val buildInfo: BuildInfoProvider,
) {

    /**
     * The result depends only on the arguments and `buildInfo`, so calling it again after the
     * registry changes gives fresh init statuses. The CMP is reported by the name
     * `CmpDirectory.nameFor` gives for `cmpSdkId`, not by the raw id.
     */
    fun build(
        config: Config,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
        pluginVersion: String?,
        installedAdapters: List<AdapterMetadata>,
        appInfo: AppInfo?,
        cmpSdkId: Int?,
        hasTcData: Boolean,
        hasGppData: Boolean,
        gppSectionIds: List<Int>?,
        manualHasUserConsent: Boolean?,
        manualDoNotSell: Boolean?,
        verboseLogging: Boolean,
        forceTestMode: Boolean?,
    ): DebuggerSnapshot {
        // `adUnitFeatures` is keyed by ad unit id through `associate`, so if two ad units share an
        // id, only the last one's features are kept.
        return DebuggerSnapshot(
            sdkVersion = buildInfo.sdkVersion,
            pluginVersion = pluginVersion,
            testModeEnabled = config.deviceConfig.test,
            forceTestMode = forceTestMode,
            verboseLogging = verboseLogging,
            accountId = config.accountId,
            accountName = config.accountName,
            appInfo = appInfo,
            device = DebuggerSnapshot.DeviceInfoRow(
                manufacturer = buildInfo.manufacturer,
                model = buildInfo.model,
                osVersion = buildInfo.versionRelease,
                apiLevel = buildInfo.sdkInt,
            ),
            cmpName = CmpDirectory.nameFor(cmpSdkId),
            hasTcData = hasTcData,
            hasGppData = hasGppData,
            gppSectionIds = gppSectionIds,
            manualHasUserConsent = manualHasUserConsent,
            manualDoNotSell = manualDoNotSell,
            adUnits = config.adUnits.values.toList(),
            adUnitFeatures = config.adUnits.values.associate { it.id to featuresOf(config, it) },
            networks = buildNetworkRows(config, readiness, factories, installedAdapters),
        )
    }

    //region Per-ad-unit feature flags produced by the SDK.

    private fun featuresOf(config: Config, adUnit: Config.AdUnit): DebuggerSnapshot.AdUnitFeatures {
        val arbiterEnabled = config.isArbiterEnabledFor(adUnit)
        val postBidEnabled = config.isPostBidEnabledFor(adUnit)
        // The cache counts as on only when both the global cache flag and the unit's own cache
        // flag are true.
        val adCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // Preload needs five things at once: both preload flags, both cache flags and a
        // full-screen format. For example, a banner unit with every flag set still reports false,
        // because `supportsPreload` rejects it.
        val preloadEnabled = config.adCacheConfig.preloadEnabled
                && adUnit.preloadEnabled
                && config.adCacheConfig.enabled
                && adUnit.adCacheEnabled
                && supportsPreload(adUnit)
        // Only a positive TTL is reported; anything else means no disk cache TTL.
        val cacheTtlMs = adUnit.cacheTtlMs.takeIf { it > 0 }
        val maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit)
        return DebuggerSnapshot.AdUnitFeatures(
            arbiterEnabled = arbiterEnabled,
            postBidEnabled = postBidEnabled,
            adCacheEnabled = adCacheEnabled,
            preloadEnabled = preloadEnabled,
            cacheTtlMs = cacheTtlMs,
            maxConcurrentLoads = maxConcurrentLoads,
        )
    }

    // Preload is only supported for the full-screen formats.
    private fun supportsPreload(adUnit: Config.AdUnit): Boolean = when (adUnit) {
        is Config.AdUnit.Interstitial,
        is Config.AdUnit.AppOpen,
        is Config.AdUnit.Rewarded,
            -> true
        else -> false
    }

    //endregion Per-ad-unit feature flags produced by the SDK.

    //region Network rows derived from factory Maps + Config.bidders + registry snapshot + installed adapter metadata.

    private fun buildNetworkRows(
        config: Config,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
        installedAdapters: List<AdapterMetadata>,
    ): List<DebuggerSnapshot.NetworkRow> {
        // `associateBy` keeps the last metadata entry when two installed adapters report the same
        // network.
        val installedByNetwork = installedAdapters.associateBy { it.network }
        // A network counts as configured only when it is a key of `config.bidders`.
        val configuredNetworks = config.bidders.keys

        // Rows follow the declaration order of `AdNetwork.entries`, and `mapNotNull` drops every
        // network that returns null below.
        val standardRows = AdNetwork.entries.mapNotNull<AdNetwork, DebuggerSnapshot.NetworkRow> { network ->
            // AppLovin never gets a row.
            if (network == AdNetwork.AppLovin) return@mapNotNull null
            val meta = installedByNetwork[network]
            val configured = network in configuredNetworks
            when {
                // CloudX skips the metadata and factory checks entirely, and `rendererRow` returns
                // null for it when it is not configured.
                network == AdNetwork.CloudX ->
                    rendererRow(configured, readiness)
                else -> {
                    // A network with no adapter package prefix gets no row, even when it is
                    // configured.
                    val adapterPackagePrefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
                    // A network that is configured but not installed still gets a row, and
                    // `bucketFor` later places it in Missing.
                    if (meta == null && !configured) return@mapNotNull null
                    // Whether the resolver has classified this network's adapter.
                    val classified = network in factories.compatibility
                    // The resolver's classification comes first, and a compatibility computed from
                    // the metadata and build info is the fallback. Without metadata the value
                    // stays null.
                    val compatibility = if (meta != null) {
                        factories.compatibility[network] ?: AdapterCompatibility.of(meta, buildInfo)
                    } else {
                        null
                    }
                    // This is a tri-state value: null means unknown because the resolver never
                    // classified the network, and false means it was classified but has no
                    // initializer.
                    val initializerResolved = if (classified) {
                        network in factories.initializers
                    } else {
                        null
                    }
                    // An unclassified network may share its adapter package with another registered network.
                    val sharedAdapterWith = if (!classified) {
                        // This takes the first registered initializer network whose package prefix
                        // matches. When several match, which one wins depends on the key order of
                        // `factories.initializers`.
                        factories.initializers.keys.firstOrNull {
                            it != network && it.toAdapterPackagePrefix() == adapterPackagePrefix
                        }
                    } else {
                        null
                    }
                    // Formats and init status are read under the shared network's key, so the row
                    // shows the state of the adapter that actually loaded.
                    val effectiveNetwork = sharedAdapterWith ?: network
                    // Declared formats from the metadata are used only when the network is
                    // unclassified and shares no adapter. Otherwise formats come from the
                    // registered factories.
                    val formats = if (!classified && sharedAdapterWith == null) {
                        meta?.declaredFormats() ?: emptySet()
                    } else {
                        formatsFor(effectiveNetwork, factories)
                    }
                    val status = readiness.statusOf(effectiveNetwork)
                    // The bucket must be computed before the reason, because `incompleteReasonFor`
                    // only gives a reason for Incomplete rows.
                    val bucket = bucketFor(meta, configured, compatibility, initializerResolved, status, formats, classified)
                    DebuggerSnapshot.NetworkRow(
                        network = network,
                        metadata = meta,
                        configured = configured,
                        compatibility = compatibility,
                        initStatus = status,
                        formats = formats,
                        bucket = bucket,
                        incompleteReason = incompleteReasonFor(
                            bucket, compatibility, initializerResolved, status, formats,
                        ),
                        sharedAdapterWith = sharedAdapterWith,
                    )
                }
            }
        }

        // Configured networks outside AdNetwork.entries still get a row.
        val forwardCompatRows = configuredNetworks
            .filter { it !in AdNetwork.entries }
            .map { network ->
                DebuggerSnapshot.NetworkRow(
                    network = network,
                    metadata = null,
                    configured = true,
                    compatibility = null,
                    initStatus = AdapterInitStatus.NotStarted,
                    formats = emptySet(),
                    bucket = DebuggerSnapshot.Bucket.Missing,
                    incompleteReason = null,
                    sharedAdapterWith = null,
                )
            }

        // Rows for known networks come first, and configured networks outside the enum follow them
        // in the key order of `config.bidders`.
        return standardRows + forwardCompatRows
    }

    /**
     * This builds the row for the SDK's own renderer. It is always marked Compatible and lists
     * every format, so only its init status can move it out of Complete.
     */
    private fun rendererRow(
        configured: Boolean,
        readiness: AdapterReadinessRegistry,
    ): DebuggerSnapshot.NetworkRow? {
        // Without a bidder entry, CloudX is left out of the snapshot instead of being shown as
        // Missing.
        if (!configured) return null
        val status = readiness.statusOf(AdNetwork.CloudX)
        // initFailed reflects the CloudX adapter's own initialization.
        val initFailed = status == AdapterInitStatus.Failed
        // For example, if the status is Failed, the bucket is Incomplete with reason InitFailed.
        // Any other status, including NotStarted, gives Complete with no reason.
        return DebuggerSnapshot.NetworkRow(
            network = AdNetwork.CloudX,
            metadata = null,
            configured = true,
            compatibility = AdapterCompatibility.Compatible,
            initStatus = status,
            formats = setOf(
                AdType.AdView.Banner,
                AdType.AdView.MREC,
                AdType.Interstitial,
                AdType.Rewarded,
                AdType.AppOpen,
                AdType.Native,
            ),
            bucket = if (initFailed) DebuggerSnapshot.Bucket.Incomplete else DebuggerSnapshot.Bucket.Complete,
            incompleteReason = if (initFailed) {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            } else {
                null
            },
            sharedAdapterWith = null,
        )
    }

    /**
     * This explains why a row landed in Incomplete, using the same inputs `bucketFor` used.
     */
    private fun incompleteReasonFor(
        bucket: DebuggerSnapshot.Bucket,
        compatibility: AdapterCompatibility?,
        initializerResolved: Boolean?,
        status: AdapterInitStatus,
        formats: Set<AdType>,
    ): DebuggerSnapshot.NetworkRow.IncompleteReason? {
        // Missing, NotConfigured and Complete rows never carry a reason.
        if (bucket != DebuggerSnapshot.Bucket.Incomplete) return null
        // A reason is only given for compatible networks.
        if (compatibility == null || !compatibility.isCompatible) return null
        // These checks follow the same order as in `bucketFor`, so the reason names the first rule
        // that made the row Incomplete. For example, a classified network with no initializer
        // whose status is also Failed reports InitializerMissing, not InitFailed.
        return when {
            initializerResolved == false -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing
            status == AdapterInitStatus.Failed -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            formats.isEmpty() -> DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats
            else -> null
        }
    }

    /** Highest row wins: missing / incompat / not-configured override everything. */
    private fun bucketFor(
        adapter: AdapterMetadata?,
        configured: Boolean,
        compatibility: AdapterCompatibility?,
        initializerResolved: Boolean?,
        status: AdapterInitStatus,
        formats: Set<AdType>,
        classified: Boolean,
    ): DebuggerSnapshot.Bucket = when {
        // Missing is decided first, so a configured network without metadata is Missing whatever
        // its readiness status.
        adapter == null -> DebuggerSnapshot.Bucket.Missing
        // A null compatibility can only reach this point for a network that is installed, and it
        // is treated the same as incompatible.
        compatibility == null || !compatibility.isCompatible -> DebuggerSnapshot.Bucket.Incomplete
        // An installed, compatible network absent from the bidders is NotConfigured even if its
        // initialization failed, because this check comes before the status checks.
        !configured -> DebuggerSnapshot.Bucket.NotConfigured
        // No initializer was resolved for a classified network.
        initializerResolved == false -> DebuggerSnapshot.Bucket.Incomplete
        // For example, an installed, compatible, configured, classified network with an
        // initializer but a Failed status ends up Incomplete, and its reason is InitFailed.
        status == AdapterInitStatus.Failed -> DebuggerSnapshot.Bucket.Incomplete
        // A classified network without any ad format can serve nothing; unclassified rows
        // are not judged by their formats.
        classified && formats.isEmpty() -> DebuggerSnapshot.Bucket.Incomplete
        else -> DebuggerSnapshot.Bucket.Complete
    }

    /**
     * Ad formats served through [network], derived from the factories registered for it.
     * MREC is reported alongside banner.
     */
    private fun formatsFor(
        network: AdNetwork,
        factories: AdapterFactories,
    ): Set<AdType> = buildSet {
        // A single banner factory accounts for two formats, so MREC never appears without Banner.
        if (factories.banners.containsKey(network)) {
            add(AdType.AdView.Banner)
            add(AdType.AdView.MREC)
        }
        if (factories.interstitials.containsKey(network)) add(AdType.Interstitial)
        // App open support is asked of `factories.supportsAppOpen` instead of being looked up as a
        // key in a factory map, unlike the other formats.
        if (factories.supportsAppOpen(network)) add(AdType.AppOpen)
        if (factories.rewardedAds.containsKey(network)) add(AdType.Rewarded)
        if (factories.nativeAds.containsKey(network)) add(AdType.Native)
    }

    //endregion Network rows derived from factory Maps + Config.bidders + registry snapshot + installed adapter metadata.
}
