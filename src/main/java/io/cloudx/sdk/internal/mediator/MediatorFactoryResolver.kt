/*
 * Finds, for each requested mediator name, the classes its module provides and collects them into
 * a MediatorFactories. For each name it first checks the module's metadata against the SDK build
 * info, and it reports a mismatch to telemetry and skips that name. For a compatible name it loads
 * six objects by conventional class name, one per ad kind, and fills six maps keyed by mediator
 * name. Each kind is optional and independent, so a mediator may appear in some maps and not in
 * others.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * The metadata source, build info and object loader are constructor parameters with defaults, so
 * each can be replaced, and the loader's result is only type-checked here.
 */
internal class MediatorFactoryResolver(
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
    private val loadObject: (String, CloudXLogger, MetricsTelemetryTracker) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Returns only what could be loaded; a name with failed checks or no loadable classes simply
     * has no entries.
     */
    fun resolveMediatorFactories(
        mediatorNames: Set<String>,
        tracker: MetricsTelemetryTracker,
    ): MediatorFactories {
        // An empty request returns empty factories without logging or touching the loader.
        if (mediatorNames.isEmpty()) {
            return MediatorFactories.empty()
        }

        // The names are sorted only for this log line; resolution still follows the set's own
        // order.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString()}")

        // Linked maps keep insertion order, so each map lists mediators in the order the set
        // yields them.
        val initializers = linkedMapOf<String, CloudXMediatorInitializer>()
        val appOpens = linkedMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitials = linkedMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedAds = linkedMapOf<String, CloudXRewardedMediatorFactory>()
        val adViews = linkedMapOf<String, CloudXAdViewMediatorFactory>()
        val nativeAds = linkedMapOf<String, CloudXNativeAdMediatorFactory>()

        mediatorNames.forEach { mediatorName ->
            val metadata = metadataResolver.metadataFor(mediatorName)
            // The checks run before any class loading, so an incompatible module's classes are
            // never requested.
            when (val compatibility = checkCompatibility(mediatorName, metadata)) {
                is CXResult.Failure -> {
                    logger.e(compatibility.error.message)
                    // When metadata is null, the version fields sent to telemetry are all null.
                    tracker.track(
                        TelemetryMetric.MediatorCompatibilityFailure(
                            mediatorName = mediatorName,
                            error = compatibility.error.toTelemetryError(),
                            mediatorVersion = metadata?.mediatorVersion,
                            mediatorSdkVersion = metadata?.mediatorSdkVersion,
                            minimumSdkVersion = metadata?.minimumSdkVersion,
                            mediatorApiVersion = metadata?.mediatorApiVersion,
                        )
                    )
                    // Skips only this name; the forEach goes on with the next mediator.
                    return@forEach
                }

                is CXResult.Success -> Unit
            }

            // The trailing dot lets a suffix be appended, e.g. "example" with "Initializer" gives
            // "io.cloudx.mediator.example.Initializer".
            val packageName = "io.cloudx.mediator.$mediatorName."
            resolveFactory<CloudXMediatorInitializer>(
                packageName, "Initializer", mediatorName, initializers, tracker
            )
            resolveFactory<CloudXAppOpenMediatorFactory>(
                packageName, "AppOpenFactory", mediatorName, appOpens, tracker
            )
            resolveFactory<CloudXInterstitialMediatorFactory>(
                packageName, "InterstitialFactory", mediatorName, interstitials, tracker
            )
            resolveFactory<CloudXRewardedMediatorFactory>(
                packageName, "RewardedFactory", mediatorName, rewardedAds, tracker
            )
            resolveFactory<CloudXAdViewMediatorFactory>(
                packageName, "AdViewFactory", mediatorName, adViews, tracker
            )
            resolveFactory<CloudXNativeAdMediatorFactory>(
                packageName, "NativeFactory", mediatorName, nativeAds, tracker
            )

            // Logs which of the six kinds this mediator ended up with, which is the only record of
            // a kind that failed to load.
            logger.d(
                "Resolved $mediatorName mediator factories: " +
                        "initializer=${initializers.containsKey(mediatorName)}, " +
                        "appOpen=${appOpens.containsKey(mediatorName)}, " +
                        "interstitial=${interstitials.containsKey(mediatorName)}, " +
                        "rewarded=${rewardedAds.containsKey(mediatorName)}, " +
                        "adView=${adViews.containsKey(mediatorName)}, " +
                        "native=${nativeAds.containsKey(mediatorName)}"
            )
        }

        return MediatorFactories(
            initializers = initializers,
            appOpens = appOpens,
            interstitials = interstitials,
            rewardedAds = rewardedAds,
            adViews = adViews,
            nativeAds = nativeAds,
        )
    }

    /**
     * The checks run in a fixed order (missing metadata, API version, minimum SDK), and the first
     * failure is returned.
     */
    private fun checkCompatibility(
        mediatorName: String,
        metadata: MediatorMetadata?,
    ): CXResult<Unit> {
        if (metadata == null) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator has no MetadataProvider, skipping incompatible module",
            )
        }

        // The API version must match exactly; both an older and a newer module are rejected.
        if (metadata.mediatorApiVersion != buildInfo.mediatorApiVersion) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator API version (${metadata.mediatorApiVersion}) does not match " +
                        "SDK (${buildInfo.mediatorApiVersion}), skipping",
            )
        }

        // Compares the integer version codes, not the version strings, which appear only in the
        // message. With SDK code 10 and a required minimum of 12, the check fails; equal codes
        // pass.
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping",
            )
        }

        return Unit.toSuccess()
    }

    /**
     * The type parameter is reified so the as? T cast below is checked at run time against the
     * real factory type.
     */
    private inline fun <reified T> resolveFactory(
        packageName: String,
        classNameSuffix: String,
        mediatorName: String,
        destination: MutableMap<String, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        // A null from the loader, or an object of another type, becomes null here without raising
        // an error.
        val factory = loadObject("$packageName$classNameSuffix", logger, tracker) as? T
        // Only a successful load adds an entry, so a missing kind leaves no key for this mediator.
        if (factory != null) {
            destination[mediatorName] = factory
        }
    }
}
