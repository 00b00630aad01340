/*
 * Builds the config-dependent optional services: ad-revenue (ILRD) tracking, the Nefta service and
 * the arbiter. Each method first checks its URL field on the config and returns null when it is
 * absent; otherwise it builds the service. It wires in the shared collaborators passed to this
 * class's constructor: telemetry tracker, SDK block provider, realized price store, impression
 * registry and config payload token provider. Nothing is cached, so each call returns a new
 * object.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

/**
 * Default [OptionalServiceBuilder]. Each method reads the matching optional URL from [Config] and
 * returns `null` when the URL is absent.
 */
internal class DefaultOptionalServiceBuilder(
    private val appContext: Context,
    private val appKey: String,
    private val eventTelemetryTracker: io.cloudx.sdk.internal.telemetry.EventTelemetryTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val realizedPriceStore: RealizedPriceStore,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry,
    private val configPayloadTokenProvider: () -> String,
) : OptionalServiceBuilder {

    private val logger: CloudXLogger = CXLogger.forComponent("OptionalServices")

    override fun ilrd(config: Config): IlrdTracker? {
        // The ad-revenue URL only gates this method; its value is not handed to any object built
        // below.
        config.sdkAdRevenueEndpointUrl ?: return null
        logger.i("adRevenue (ILRD) tracking enabled")
        // This one instance goes both into the provider map and straight into IlrdTracker, so the
        // service and the tracker share it.
        val publisherReportedIlrd = PublisherReportedIlrd()
        // Each platform maps to one provider; only the AppLovin provider needs the app context and
        // the config's account name.
        val providerMap = mapOf<IlrdProvider.Platform, IlrdProvider>(
            IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
            IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
            IlrdProvider.Platform.PublisherReported to publisherReportedIlrd,
        )
        val ilrdService = IlrdService(providerMap)
        // The auction result tracker comes from CXAdLoader's shared auctionResults, not from this
        // class's constructor.
        return IlrdTracker(
            ilrdService = ilrdService,
            eventTracker = eventTelemetryTracker,
            auctionResultTracker = CXAdLoader.auctionResults,
            publisherReportedIlrd = publisherReportedIlrd,
            orchestratorImpressionRegistry = orchestratorImpressionRegistry,
        )
    }

    override suspend fun nefta(config: Config): CXNeftaService? {
        // Unlike the other two builders, this one logs nothing when the service is enabled.
        val neftaInitUrl = config.neftaInitUrl ?: return null
        val neftaStateRepository = CXNeftaStateRepository.create(appContext)
        // The config's country is fixed into the request provider when the service is built.
        val neftaRequestProvider = CXNeftaRequestProvider(appContext, config.country)
        val neftaApi = CXNeftaApi(appContext, neftaInitUrl)
        return CXNeftaService(neftaStateRepository, neftaRequestProvider, neftaApi)
    }

    override fun arbiter(config: Config): ArbiterService? {
        // Only the endpoint URL gates this service; the timeout is read from the config without a
        // check.
        val arbiterEndpointUrl = config.arbiterEndpointUrl ?: return null
        logger.i("Arbiter enabled: $arbiterEndpointUrl")
        return ArbiterService(
            appKey = appKey,
            arbiterApi = ArbiterApi(appContext, arbiterEndpointUrl, config.arbiterTimeoutMs),
            arbiterRequestProvider = ArbiterRequestProvider(
                sdkBlockProvider = sdkBlockProvider,
                configPayloadTokenProvider = configPayloadTokenProvider,
                realizedPriceStore = realizedPriceStore,
            ),
        )
    }
}
