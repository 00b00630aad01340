package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInitializer
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Discovers and instantiates adapter factories for the provided ad networks.
 *
 * This class handles the complexity of dynamically loading adapter classes by:
 * - Building class names based on network conventions
 * - Loading adapter objects by class name
 * - Validating that loaded objects implement expected factory interfaces
 * - Organizing factories by network and ad format type
 *
 * The resolver is network-agnostic and can handle any number of configured ad networks
 * as long as they follow the standard adapter naming conventions.
 */
internal class AdapterFactoryResolver(
    private val metadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
) {

    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        tracker: MetricsTelemetryTracker,
    ): CXResult<AdapterFactories> {
        // Early return if no networks configured
        if (networks.isEmpty()) {
            logger.e("No ad networks configured")
            return CloudXError(CloudXErrorCode.NO_NETWORKS_CONFIGURED).toFailure()
        }

        logger.i("Resolving adapter factories for: ${networks.map { it.networkName }.sorted().joinToString()}")

        // Load adapter classes dynamically
        val initializers = mutableMapOf<AdNetwork, CloudXAdapterInitializer>()
        val adapterBidRequestExtrasProviders = mutableMapOf<AdNetwork, CloudXAdapterBidRequestExtrasProvider>()
        val banners = mutableMapOf<AdNetwork, CloudXAdViewAdapterFactory>()
        val interstitials = mutableMapOf<AdNetwork, CloudXInterstitialAdapterFactory>()
        val appOpens = mutableMapOf<AdNetwork, CloudXAppOpenAdapterFactory>()
        val rewardedAds = mutableMapOf<AdNetwork, CloudXRewardedAdapterFactory>()
        val nativeAds = mutableMapOf<AdNetwork, CloudXNativeAdAdapterFactory>()
        val compatibility = mutableMapOf<AdNetwork, AdapterCompatibility>()

        for (network in networks) {

            // CloudX uses the built-in renderer initializer
            if (network == AdNetwork.CloudX) {
                // CloudX needs no dynamic loading or metadata check; it only contributes an
                // initializer, and its ad formats come from the renderer factory set built below.
                initializers[network] = CloudXRendererInitializer
                continue // Skip rest of processing for CloudX
            }

            // Networks without an adapter package prefix are skipped silently, with no log line
            // and no telemetry, unlike compatibility failures.
            val adapterPackagePrefix = network.toAdapterPackagePrefix() ?: continue

            // Check adapter metadata compatibility before loading
            val metadata = metadataResolver.metadataFor(network)
            compatibility[network] = AdapterCompatibility.of(metadata, buildInfo)
            // Compatibility is checked before any adapter class is loaded, so an adapter built for
            // a different API version never has its factories instantiated.
            when (val compatibilityResult = checkAdapterCompatibility(network, metadata)) {
                is CXResult.Failure -> {
                    logger.e(compatibilityResult.error.message)
                    // Track adapter compatibility failure telemetry
                    tracker.track(
                        TelemetryMetric.AdapterCompatibilityFailure(
                            network = network.networkName,
                            error = compatibilityResult.error.toTelemetryError(),
                            adapterVersion = metadata?.adapterVersion,
                            networkSdkVersion = metadata?.networkSdkVersion,
                            minimumSdkVersion = metadata?.minimumSdkVersion,
                            adapterApiVersion = metadata?.adapterApiVersion,
                        )
                    )
                    // One incompatible adapter does not fail the whole resolution; the remaining
                    // networks are still processed.
                    continue // Skip this network but continue with others
                }

                is CXResult.Success -> {
                    // Compatible - proceed with loading
                }
            }

            // Load initializer class - networks without one are left out of the initializers
            AdapterObjectLoader.load("${adapterPackagePrefix}Initializer", logger, tracker)
                ?.let { initializerObject ->
                    if (initializerObject is CloudXAdapterInitializer) {
                        // An object that loads but does not implement the expected interface is
                        // dropped without a log line here, and the network then has no initializer
                        // entry.
                        initializers[network] = initializerObject
                    }
                }

            // Load optional bid request extras provider class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}BidRequestExtrasProvider", logger, tracker)
                ?.let { adapterBidRequestExtrasProviderObject ->
                    if (adapterBidRequestExtrasProviderObject is CloudXAdapterBidRequestExtrasProvider) {
                        adapterBidRequestExtrasProviders[network] = adapterBidRequestExtrasProviderObject
                    }
                }

            // Load optional banner ad view factory class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}AdViewFactory", logger, tracker)?.let { bannerFactoryObject ->
                if (bannerFactoryObject is CloudXAdViewAdapterFactory) {
                    // Loaded objects that fail the type check are ignored, so a misnamed or
                    // wrongly typed factory leaves the network without this format rather than
                    // failing.
                    banners[network] = bannerFactoryObject
                }
            }

            // Load optional interstitial ad factory class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}InterstitialFactory", logger, tracker)
                ?.let { interstitialFactoryObject ->
                    if (interstitialFactoryObject is CloudXInterstitialAdapterFactory) {
                        interstitials[network] = interstitialFactoryObject
                    }
                }

            // Load optional app open ad factory class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}AppOpenFactory", logger, tracker)?.let { appOpenFactoryObject ->
                if (appOpenFactoryObject is CloudXAppOpenAdapterFactory) {
                    appOpens[network] = appOpenFactoryObject
                }
            }

            // Load optional rewarded ad factory class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}RewardedFactory", logger, tracker)?.let { rewardedFactoryObject ->
                if (rewardedFactoryObject is CloudXRewardedAdapterFactory) {
                    rewardedAds[network] = rewardedFactoryObject
                }
            }

            // Load optional native ad factory class - not all networks implement this
            AdapterObjectLoader.load("${adapterPackagePrefix}NativeFactory", logger, tracker)?.let { nativeFactoryObject ->
                if (nativeFactoryObject is CloudXNativeAdAdapterFactory) {
                    nativeAds[network] = nativeFactoryObject
                }
            }
        }

        // Validate final result with early return
        if (initializers.isEmpty()) {
            logger.e("No ad network adapters found")
            return CloudXError(CloudXErrorCode.NO_ADAPTERS_FOUND).toFailure()
        }

        // Build final factory set with the built-in banner, interstitial and rewarded renderer factories
        val renderer = CloudXRendererFactorySet(
            banner = CloudXRendererAdViewFactory,
            interstitial = CloudXRendererInterstitialFactory,
            rewarded = CloudXRendererRewardedFactory,
        )

        // The mutable maps are handed over as they are, typed as read-only Map.
        return AdapterFactories(
            initializers = initializers,
            adapterBidRequestExtrasProviders = adapterBidRequestExtrasProviders,
            banners = banners,
            interstitials = interstitials,
            appOpens = appOpens,
            rewardedAds = rewardedAds,
            nativeAds = nativeAds,
            renderer = renderer,
            compatibility = compatibility,
        ).toSuccess()
    }

    /**
     * Checks if an adapter is compatible with the current SDK version.
     *
     * Validates that the adapter's API version matches the SDK exactly and that
     * the SDK meets the adapter's minimum SDK version.
     *
     * @param network The ad network to check
     * @param metadata The adapter metadata (null if MetadataProvider is missing)
     * @return Success(Unit) if compatible, Failure with error message if incompatible
     */
    private fun checkAdapterCompatibility(
        network: AdNetwork,
        metadata: AdapterMetadata?,
    ): CXResult<Unit> {

        // No metadata means no MetadataProvider - skip adapter (incompatible version)
        if (metadata == null) {
            // A missing MetadataProvider is treated as an incompatible adapter rather than an
            // unknown one, so such adapters are never loaded.
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter has no MetadataProvider, skipping (incompatible adapter version)",
            )
        }

        // Check API version compatibility
        if (metadata.adapterApiVersion != buildInfo.adapterApiVersion) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter API version (${metadata.adapterApiVersion}) " +
                        "does not match SDK (${buildInfo.adapterApiVersion}), skipping",
            )
        }

        // Check SDK version compatibility
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping",
            )
        }

        return Unit.toSuccess()
    }

    /**
     * Generic form of the per-format loading steps above. Because T is reified, the safe cast runs
     * against the real type, and a mismatch yields null so that nothing is stored.
     */
    private inline fun <reified T> resolveFactory(
        adapterPackagePrefix: String,
        classNameSuffix: String,
        network: AdNetwork,
        destination: MutableMap<AdNetwork, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        // The class name is the prefix followed by the suffix, for example prefix plus
        // "RewardedFactory".
        AdapterObjectLoader
            .load("$adapterPackagePrefix$classNameSuffix", logger, tracker)
            ?.let { it as? T }
            ?.also { destination[network] = it }
    }

}
