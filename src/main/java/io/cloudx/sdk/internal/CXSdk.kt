/*
 * Runs the SDK's life cycle as a state flow. The state moves from Uninitialized to Initializing,
 * which is filled in step by step with the config, adapter readiness and adapter factories, and
 * then to Initialized holding a CXSdkContext. performInitialization resolves the config and then
 * builds telemetry, optional services, config-apply rewires, bid-token plumbing, mediators,
 * adapters and privacy forwarding, and finally bundles the ad manager factories into the context.
 * On failure the state returns to Uninitialized and the listener is told on the main context.
 * Session parts are gathered as stoppers inside a session scope, both torn down by deinitialize so
 * a later init starts fresh.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.bid.bidTokenRefiller
import io.cloudx.sdk.internal.config.AdRevenueGateRewire
import io.cloudx.sdk.internal.config.AuctionConfigSignalHandler
import io.cloudx.sdk.internal.config.BidderProbeRewire
import io.cloudx.sdk.internal.config.CachePersistRewire
import io.cloudx.sdk.internal.config.CachedConfigRepository
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.OptionalServicesRewire
import io.cloudx.sdk.internal.config.TelemetryRewire
import io.cloudx.sdk.internal.config.appLovinInitializationConfig
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.httpclient.NetworkChangeWatcher
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.BidTokenWiringSeam
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.initialization.DefaultOptionalServiceBuilder
import io.cloudx.sdk.internal.initialization.EventTelemetryJsonLine
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.OptionalServices
import io.cloudx.sdk.internal.initialization.BidderProbeRunner
import io.cloudx.sdk.internal.initialization.adapterJob
import io.cloudx.sdk.internal.initialization.awaitAdapterInit
import io.cloudx.sdk.internal.initialization.bidTokenCollect
import io.cloudx.sdk.internal.initialization.bidderProbeHosts
import io.cloudx.sdk.internal.initialization.mediatorJob
import io.cloudx.sdk.internal.initialization.probeBidders
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.SharedPrefsRealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.tracker.crash.SdkCrashHandler
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The SDK instance: holds the initialization state and, once initialized, the [CXSdkContext]
 * with every service the ads use.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal class CXSdk private constructor() {

    private val logger = CXLogger.forComponent("CXSdk")

    /**
     * MutableStateFlow.compareAndSet compares by equality, so claimInit succeeds only while the
     * value equals Uninitialized.
     */
    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    /**
     * A read-only view for observers; all writes go through _initState inside this class.
     */
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /** Services of the initialized SDK; null before initialization and after [deinitialize]. */
    val sdkContext: CXSdkContext?
        get() = (_initState.value as? InitializationState.Initialized)?.sdkContext

    /** Held by whichever caller runs the init, so two calls never initialize at once. */
    val initMutex = Mutex()

    /** Receives every auction response, so config envelopes can update the config in-session. */
    @Volatile
    var auctionConfigSignalSink: AuctionConfigSignalSink? = null
        private set

    /** Parts that live for the session and are shut down by [deinitialize]. */
    private val sessionScope: CoroutineScope = ThreadUtils.createIOScope("CXSdkSession")
    /**
     * Assigned only after every part of a successful init is built. deinitialize swaps it for an
     * empty list before running it, so each stopper runs at most once per session.
     */
    private var sessionStoppers: List<() -> Unit> = emptyList()

    /**
     * Moves the state from Uninitialized to Initializing; false if another init already holds it
     * or the SDK is initialized.
     */
    fun claimInit(): Boolean =
        _initState.compareAndSet(InitializationState.Uninitialized, InitializationState.Initializing())

    /**
     * Waits for the running init to settle; if it fell back to Uninitialized (a failure), runs
     * the init again for this caller. An already initialized SDK reports success at once.
     */
    suspend fun awaitOrRestartInitialization(
        appContext: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener,
    ) {
        // first suspends until the state leaves Initializing, and returns at once if the state
        // already has.
        val settled = _initState.first { it !is InitializationState.Initializing }
        if (settled is InitializationState.Initialized) {
            // The config comes from the stored context, so a late caller gets the same
            // configuration the first caller was given.
            notifySuccess(listener, settled.sdkContext.config)
        } else {
            // If another caller claims the fresh Uninitialized state first, claimInit returns
            // false here. That outcome is passed to runInitialization as its first argument.
            runInitialization(claimInit(), appContext, configuration, listener)
        }
    }

    /**
     * Fetches the config and builds every SDK part from it; on success the state becomes
     * Initialized and [listener] hears onInitialized, on failure the state returns to
     * Uninitialized and [listener] hears onInitializationFailed.
     */
    suspend fun performInitialization(
        appContext: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener,
    ) {
        val appKey = configuration.appKey
        val pluginVersion = configuration.pluginVersion
        // Replaces the placeholder Initializing set by claimInit, so observers see the plugin
        // version from this point on.
        _initState.value = InitializationState.Initializing(pluginVersion = pluginVersion)
        logger.i("Initializing SDK $SDK_VERSION")
        // A blank key can never be accepted, so no request is made for it.
        if (appKey.isBlank()) {
            // No service has been built yet, so failing here needs no cleanup.
            fail(listener, CloudXErrorCode.INVALID_APP_KEY.toCloudXError())
            return
        }

        // (1) Config: cached when allowed, else fetched from the init server.
        val privacyService = PrivacyService(appContext)
        // One clock instance is shared by the config service and every telemetry tracker, so all
        // of them stamp time from the same source.
        val trustedClock = TrustedClock()
        val configService = ConfigService.create(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
        )
        // A failure ends the init before any tracker, service or scope job exists, so nothing has
        // to be stopped.
        val config = when (val result = configService.resolveConfig()) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                logger.e("Config resolution failed: ${result.error.formattedMessage}")
                fail(listener, result.error)
                return
            }
        }
        // Published in the Initializing state right away, before the adapter job that reports into
        // it has started.
        val adapterReadiness = AdapterReadinessRegistry()
        _initState.value = InitializationState.Initializing(
            config = config,
            adapterReadiness = adapterReadiness,
            pluginVersion = pluginVersion,
        )

        // (2) In-session config store.
        val configStore = ConfigStore(config)

        // Telemetry trackers, which the config rewires keep up to date.
        val sdkBlockProvider = SDKBlockProvider(
            context = appContext,
            sdkVersion = SDK_VERSION,
            pluginVersion = pluginVersion,
        )
        val eventsConfig = config.telemetryEventsConfig
        // The retry delay comes from the config in seconds and is converted here to milliseconds,
        // so 2 seconds gives 2000. Pending events live under noBackupFilesDir, which Android
        // leaves out of backups, and are capped at the configured file size. A line that fails to
        // parse yields null instead of throwing.
        val eventTelemetryTracker = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpoints = EventTelemetryEndpoints.create(config),
            api = EventTelemetryApi(
                context = appContext,
                appKey = appKey,
                maxRetries = eventsConfig.maxRetries,
                baseDelayMs = (eventsConfig.retryBaseDelaySeconds * 1000).toLong(),
            ),
            pendingEventStore = CXPendingEventStore(
                file = File(appContext.noBackupFilesDir, PENDING_EVENTS_FILE),
                serialize = EventTelemetryJsonLine,
                deserialize = { line -> runCatching { PendingTelemetryEvent.fromJsonLine(line) }.getOrNull() },
                maxFileSizeBytes = eventsConfig.maxPendingStoreSizeBytes,
            ),
            trustedClock = trustedClock,
            oncePerAuctionEvents = eventsConfig.oncePerAuctionEvents,
        )
        // The metrics tracker reports to the config's metrics endpoint, using the config's metrics
        // settings and the shared clock.
        val metricsTelemetryTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpointUrl = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext, appKey),
            config = config.telemetryMetricsConfig,
            trustedClock = trustedClock,
        )
        // Unlike the other trackers, which take the provider, this one is given a single SDK block
        // built now.
        val crashTelemetryTracker = CrashTelemetryTracker.create(
            context = appContext,
            sdkBlock = sdkBlockProvider.create(),
            configPayload = config.configPayload,
            endpointUrl = config.sdkCrashEndpointUrl,
            api = CrashTelemetryApi(appContext, appKey),
            trustedClock = trustedClock,
        )
        // The factory lets the wiring build a remote-log tracker from whatever endpoint, payload
        // and logs config it is given. The sync call below applies the initial config, and
        // TelemetryRewire receives the wiring so later snapshots reach it too.
        val remoteLogWiring = RemoteLogWiring(
            trackerFactory = { endpointUrl, configPayload, logsConfig ->
                RemoteLogTelemetryTracker(
                    sdkBlockProvider = sdkBlockProvider,
                    configPayload = configPayload,
                    endpointUrl = endpointUrl,
                    api = RemoteLogTelemetryApi(appContext, appKey),
                    config = logsConfig,
                    trustedClock = trustedClock,
                )
            },
        )
        remoteLogWiring.sync(config)
        // The collector is attached before the tracker starts, so metrics reported from here on
        // reach this tracker. The adapter-failure path and deinitialize both detach it.
        TelemetryMetricsCollector.instance.attachTracker(metricsTelemetryTracker)
        metricsTelemetryTracker.start()

        // Optional services (ILRD, Nefta, arbiter) and the realized-price subsystem.
        val realizedPriceStore = SharedPrefsRealizedPriceStore.from(appContext)
        // One realized-price store is shared by the feed, the optional services, bid signals and
        // the context, so every reader works on the same instance.
        val realizedPriceFeed = RealizedPriceFeed(realizedPriceStore)
        val orchestratorImpressionRegistry = OrchestratorImpressionRegistry()
        // The token provider reads configStore on every call rather than capturing the config now,
        // so it follows snapshots applied later in the session.
        val optionalServices = OptionalServices(
            DefaultOptionalServiceBuilder(
                appContext = appContext,
                appKey = appKey,
                eventTelemetryTracker = eventTelemetryTracker,
                sdkBlockProvider = sdkBlockProvider,
                realizedPriceStore = realizedPriceStore,
                orchestratorImpressionRegistry = orchestratorImpressionRegistry,
                configPayloadTokenProvider = { configStore.current.config.configPayload },
            )
        )

        // Bidder reachability probe, re-run when the network changes or the hosts change.
        val initializationService = InitializationService()
        val bidderReachabilityStore = BidderReachabilityStore()
        // The probe runner has its own IO scope and writes results into the reachability store
        // that bid signals read later. Its network watcher lets a connectivity change trigger a
        // new probe. It does nothing until start is called further down.
        val bidderProbeRunner = BidderProbeRunner(
            scope = ThreadUtils.createIOScope("BidderProbeRunner"),
            store = bidderReachabilityStore,
            runProbe = { hosts -> initializationService.probeBidders(bidderReachabilityStore, hosts) },
            watchNetwork = { onChange -> NetworkChangeWatcher.forContext(appContext, onChange).start() },
        )

        // (3) Config apply: every applied snapshot is pushed to the parts built from the config.
        val cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext))
        // The coordinator runs in sessionScope and hands each applied snapshot to every rewire.
        // The cache rewire stores the snapshot's config under the app key and SDK version. It is
        // stopped on adapter failure and by deinitialize.
        val configApplyCoordinator = ConfigApplyCoordinator(
            store = configStore,
            rewires = listOf(
                TelemetryRewire(eventTelemetryTracker, metricsTelemetryTracker, crashTelemetryTracker, remoteLogWiring),
                OptionalServicesRewire(optionalServices),
                BidderProbeRewire(bidderProbeRunner),
                AdRevenueGateRewire(),
                CachePersistRewire { snapshot -> cacheRepository.applyLiveFetch(appKey, SDK_VERSION, snapshot.config) },
            ),
            scope = sessionScope,
        )
        configApplyCoordinator.start()
        // Published through a volatile field, so auction code on other threads sees the handler. A
        // malformed envelope is reported as an event-telemetry error with its body.
        auctionConfigSignalSink = AuctionConfigSignalHandler(
            store = configStore,
            reportMalformed = { message, body -> eventTelemetryTracker.trackError(message, body) },
        )

        // (4) Optional services from the initial config.
        optionalServices.install(config)

        // (5) AppLovin auction versus orchestrator mode decides which bidders and mediators run.
        val appLovinConfig = config.appLovinInitializationConfig()
        // A non-null debug override wins over the server's device test flag. For example, a
        // forceTestMode of false disables test mode even when the config says test.
        val testModeEnabled = CXDebugConfig.forceTestMode ?: config.deviceConfig.test
        // Revenue callbacks stay silent in a test-mode session.
        AdRevenueDispatcher.setTestModeProvider { testModeEnabled }

        // (6) Adapters, bid tokens, mediators and the reachability probe.
        val bidderSettings = BidderSettings.from(config)
        // The adapter job fills this seam. Its collector is required when bid signals are built,
        // so anything that reads it must come after adapterJob succeeds.
        val bidTokenSeam = BidTokenWiringSeam()
        // Freshness is judged with the per-bidder maximum age from the bidder settings.
        val bidTokenStore = BidTokenStore(maxAgeMsFor = bidderSettings::tokenMaxAgeMs)
        // Collection goes through the seam on its own IO scope, and each result is put into the
        // store keyed by network, ad unit and format.
        val bidTokenCoalescer = BidTokenCollectionCoalescer(
            collectOne = { network, adFormat, adUnitId -> bidTokenCollect(bidTokenSeam, network, adFormat, adUnitId) },
            scope = ThreadUtils.createIOScope("BidTokenCollection"),
            onCollected = { network, adUnitId, adFormat, extras -> bidTokenStore.put(network, adUnitId, adFormat, extras) },
        )
        val tokenRefiller = bidTokenRefiller(bidTokenCoalescer, config.tokenRefillEnabled)
        // The background token target is the first ad unit in the config map, paired with its
        // format. With no ad units it becomes an empty id with BANNER, which backgroundTarget's
        // takeIf turns into null, so no background target exists.
        val sessionTokenTarget = config.adUnits.values.firstOrNull()?.let { it.id to it.adFormat() }
            ?: ("" to CloudXAdFormat.BANNER)
        val bidTokenPrefetcher = BidTokenPrefetcher(
            coalescer = bidTokenCoalescer,
            prefetchEnabled = config.tokenPrefetchEnabled,
            strategyFor = bidderSettings::tokenStrategy,
            backgroundTarget = { sessionTokenTarget.takeIf { it.first.isNotEmpty() } },
            hasFreshToken = bidTokenStore::hasFresh,
        )
        // The probe starts now with the initial config's hosts.
        bidderProbeRunner.start(config.bidderProbeHosts())
        val mediatorReadiness = MediatorReadinessRegistry()
        // The mediator job returns its factories directly, with no failure result, so only the
        // adapter job can abort the init.
        val mediatorFactories = initializationService.mediatorJob(
            appContext = appContext,
            appLovinConfig = appLovinConfig,
            mediatorReadiness = mediatorReadiness,
            testModeEnabled = testModeEnabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
        )
        val adapterFactories = when (
            val result = initializationService.adapterJob(
                appContext = appContext,
                appLovinConfig = appLovinConfig,
                metricsTelemetryTracker = metricsTelemetryTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                adapterReadiness = adapterReadiness,
                testModeEnabled = testModeEnabled,
                bidTokenSeam = bidTokenSeam,
                config = config,
                bidTokenStore = bidTokenStore,
                bidTokenCoalescer = bidTokenCoalescer,
                tokenRefiller = tokenRefiller,
                extrasTimeoutMsFor = bidderSettings::extrasTimeoutMs,
                sessionTokenTarget = sessionTokenTarget,
                bidTokenPrefetcher = bidTokenPrefetcher,
            )
        ) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                logger.e("Adapter resolution failed: ${result.error.formattedMessage}")
                // Stops what has been started so far: the coordinator, the optional services, the
                // metrics tracker and the collector's link to it. The state then returns to
                // Uninitialized through fail.
                configApplyCoordinator.stop()
                optionalServices.stop()
                metricsTelemetryTracker.stop()
                TelemetryMetricsCollector.instance.detachTracker()
                fail(listener, result.error)
                return
            }
        }
        // After-init networks warm their tokens once their adapter is ready.
        for (network in adapterFactories.initializers.keys) {
            // Each after-init network gets a session-scoped coroutine, so deinitialize cancels any
            // that are still waiting. Prefetch runs only when the adapter concluded as ready; an
            // adapter whose init failed still concludes, but gets no prefetch.
            sessionScope.launch {
                adapterReadiness.awaitInitConcluded(network)
                if (adapterReadiness.isReady(network)) bidTokenPrefetcher.onAdapterReady(network)
            }
        }
        // Publishes the adapter factories in the Initializing state before the context exists.
        _initState.value = InitializationState.Initializing(
            config = config,
            adapterReadiness = adapterReadiness,
            pluginVersion = pluginVersion,
            adapterFactories = adapterFactories,
        )

        // (7) Privacy forwarding to the adapters and mediators.
        val privacyForwarder = PrivacyForwarder(
            context = appContext,
            tracker = metricsTelemetryTracker,
            mediatorNames = appLovinConfig.mediators.mapTo(mutableSetOf()) { it.mediatorName },
        )
        privacyForwarder.startListening()
        // Listening starts first, then the current privacy state is pushed once.
        privacyForwarder.pushPrivacy()

        // (8) Manager factories the ads are built with.
        val sessionMetricsTracker = io.cloudx.sdk.internal.tracker.SessionMetricsTracker()
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionMetricsTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = requireNotNull(bidTokenSeam.collector),
            configPayloadToken = config.configPayload,
            deviceInfoProvider = DeviceInfoProvider.instance(appContext),
            advertisingIdProvider = AdvertisingIdProvider.instance(appContext),
            realizedPriceStore = realizedPriceStore,
            bidderReachabilityStore = bidderReachabilityStore,
        )
        // Every factory shares one wait function bound to this session's adapter-readiness
        // registry.
        val awaitAdapterInitConcluded: suspend (AdNetwork) -> io.cloudx.sdk.internal.ads.AdapterInitOutcome =
            { network -> awaitAdapterInit(adapterReadiness, network) }
        val sdkContext = CXSdkContext(
            config = config,
            configService = configService,
            adViewManagerFactory = AdViewManagerFactory(
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = tokenRefiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            ),
            interstitialManagerFactory = InterstitialManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                mediatorReadiness = mediatorReadiness,
                bidTokenRefiller = tokenRefiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = optionalServices.neftaService,
            ),
            appOpenManagerFactory = AppOpenManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = tokenRefiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = optionalServices.neftaService,
            ),
            rewardedManagerFactory = RewardedManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                mediatorReadiness = mediatorReadiness,
                bidTokenRefiller = tokenRefiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = optionalServices.neftaService,
            ),
            nativeManagerFactory = NativeManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = tokenRefiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            privacyForwarder = privacyForwarder,
            arbiterService = optionalServices.arbiterService,
            ilrdTracker = optionalServices.ilrdTracker,
            realizedPriceStore = realizedPriceStore,
            realizedPriceFeed = realizedPriceFeed,
            neftaService = optionalServices.neftaService,
            bidTokenCoalescer = bidTokenCoalescer,
            adapterReadiness = adapterReadiness,
            adapterFactories = adapterFactories,
            pluginVersion = pluginVersion,
        )
        // Connectors are registered for the finished context first. Only then are pending events,
        // and a crash cached by an earlier session, sent with this session's trackers.
        registerTelemetryConnectors(sdkContext)
        eventTelemetryTracker.retryPendingEvents()
        crashTelemetryTracker.sendPendingCrash()
        // An uncaught crash is cached by the latest session's tracker and sent at the next init;
        // the handler is installed once per process.
        crashTracker = crashTelemetryTracker
        // The process-wide atomic flag means a later init in the same process keeps the installed
        // handler. That handler reads the companion's crashTracker at crash time, so the crash is
        // cached by the newest session's tracker.
        if (crashHandlerInstalled.compareAndSet(false, true)) {
            // The previous default handler is passed into SdkCrashHandler. A crash with no message
            // is cached under the exception's class name.
            Thread.setDefaultUncaughtExceptionHandler(
                SdkCrashHandler(Thread.getDefaultUncaughtExceptionHandler()) { _, e ->
                    crashTracker?.cacheCrash(e.message ?: e.javaClass.name, e.stackTraceToString())
                }
            )
        }
        // The stoppers run in this order on deinitialize: config apply, optional services, privacy
        // listening, remote logs, metrics, token collection, then the config service.
        sessionStoppers = listOf(
            configApplyCoordinator::stop,
            optionalServices::stop,
            privacyForwarder::stopListening,
            remoteLogWiring::stop,
            metricsTelemetryTracker::stop,
            bidTokenCoalescer::cancel,
            configService::cancel,
        )

        // (9) Initialized: the listener hears it, then a cached config is refreshed.
        _initState.value = InitializationState.Initialized(sdkContext)
        logger.i("SDK initialized with ${config.adUnits.size} ad unit(s)")
        notifySuccess(listener, config)
        eventTelemetryTracker.trackInit()
        // Background refresh starts last, after the listener and the init event.
        configService.startBackgroundRefresh()
    }

    /** Stops every session part and returns to Uninitialized, so initialize can run again. */
    fun deinitialize() {
        // Swapping in an empty list before running means a second deinitialize finds nothing left
        // to stop.
        val stoppers = sessionStoppers
        sessionStoppers = emptyList()
        // runCatching lets every stopper run even if an earlier one throws.
        stoppers.forEach { stop -> runCatching { stop() } }
        // Cancels only the children, so the scope stays usable for the next init; waiting
        // readiness coroutines end here.
        sessionScope.coroutineContext.cancelChildren()
        // Clearing the sink stops auction responses from reaching the old session's config store.
        auctionConfigSignalSink = null
        TelemetryMetricsCollector.instance.detachTracker()
        // Uninitialized is set last, so claimInit can succeed only after teardown is done.
        _initState.value = InitializationState.Uninitialized
    }

    private suspend fun fail(listener: CloudXInitializationListener, error: CloudXError) {
        // The state resets before the listener hears of the failure, so a retry started from
        // inside the callback can claim the init again.
        _initState.value = InitializationState.Uninitialized
        withMainContext { listener.onInitializationFailed(error) }
    }

    private suspend fun notifySuccess(listener: CloudXInitializationListener, config: io.cloudx.sdk.internal.config.Config) {
        withMainContext { listener.onInitialized(CXSdkConfiguration(config)) }
    }

    /**
     * The when has no else, so it compiles only while every ad unit type is mapped; adding a type
     * forces a new branch here.
     */
    private fun io.cloudx.sdk.internal.config.Config.AdUnit.adFormat(): CloudXAdFormat = when (this) {
        is io.cloudx.sdk.internal.config.Config.AdUnit.AdView.Banner -> CloudXAdFormat.BANNER
        is io.cloudx.sdk.internal.config.Config.AdUnit.AdView.MREC -> CloudXAdFormat.MREC
        is io.cloudx.sdk.internal.config.Config.AdUnit.Interstitial -> CloudXAdFormat.INTERSTITIAL
        is io.cloudx.sdk.internal.config.Config.AdUnit.Rewarded -> CloudXAdFormat.REWARDED
        is io.cloudx.sdk.internal.config.Config.AdUnit.AppOpen -> CloudXAdFormat.APP_OPEN
        is io.cloudx.sdk.internal.config.Config.AdUnit.Native -> CloudXAdFormat.NATIVE
    }

    companion object {
        /**
         * The file name, under noBackupFilesDir, that holds events not yet sent.
         */
        private const val PENDING_EVENTS_FILE = "cloudx_pending_telemetry_events"

        /**
         * Kotlin's lazy is synchronized by default, so concurrent first access builds a single
         * instance.
         */
        private val instanceLazy = lazy { CXSdk() }

        /**
         * Kept in the companion rather than the instance, so the crash handler is installed once
         * per process.
         */
        private val crashHandlerInstalled = java.util.concurrent.atomic.AtomicBoolean(false)

        /**
         * Volatile, so the crashing thread sees the tracker assigned by the latest init.
         */
        @Volatile
        private var crashTracker: CrashTelemetryTracker? = null

        /** The process-wide SDK instance. */
        @get:JvmName("instance")
        val instance: CXSdk by instanceLazy

        @JvmStatic
        fun getInstance(): CXSdk = instance

        /** The instance, or null if nothing has touched the SDK yet. */
        val instanceOrNull: CXSdk?
            @JvmName("instanceOrNullValue")
            get() = if (instanceLazy.isInitialized()) instance else null

        @JvmStatic
        fun getInstanceOrNull(): CXSdk? = instanceOrNull
    }
}
