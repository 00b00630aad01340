package io.cloudx.sdk

import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.runInitialization
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import kotlinx.coroutines.launch

/**
 * Entry point of the CloudX SDK: initialization, ad creation, privacy and revenue settings.
 */
public object CloudX {

    // ── Initialization ────────────────────────────────────────────────────────

    private val initScope by lazy { io.cloudx.sdk.internal.util.ThreadUtils.createIOScope("CloudXInitialize") }

    /**
     * Initializes the SDK with the app key of [configuration]; [listener] hears
     * [CloudXInitializationListener.onInitialized] or
     * [CloudXInitializationListener.onInitializationFailed] on the main thread. A call while an
     * init is running waits for it; a call after a failed init tries again.
     */
    @JvmStatic
    public fun initialize(configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) {
        val start = android.os.SystemClock.uptimeMillis()
        fun trackInit(error: CloudXError?) = io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
            io.cloudx.sdk.internal.telemetry.TelemetryMetric.SdkInit(
                duration = android.os.SystemClock.uptimeMillis() - start,
                error = error?.toTelemetryError(),
            )
        )
        val trackingListener = object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) {
                trackInit(null)
                listener.onInitialized(configuration)
            }

            override fun onInitializationFailed(cloudXError: CloudXError) {
                trackInit(cloudXError)
                listener.onInitializationFailed(cloudXError)
            }
        }
        val sdk = io.cloudx.sdk.internal.CXSdk.instance
        val claimedInit = sdk.claimInit()
        initScope.launch {
            sdk.runInitialization(claimedInit, ApplicationContext(), configuration, trackingListener)
        }
    }

    /** Sets the lowest level the SDK logs at; [CloudXLogLevel.NONE] silences it. */
    @JvmStatic
    public fun setLogLevel(level: CloudXLogLevel) {
        io.cloudx.sdk.internal.CXLogger.minLogLevel = level
    }

    // ── Privacy and user data ─────────────────────────────────────────────────

    /**
     * Sets whether the user gave consent to personalized ads; null clears it. IAB TCF/GPP values
     * in the default SharedPreferences take precedence when present. Adapters hear the change.
     */
    @JvmStatic
    public fun setHasUserConsent(hasUserConsent: Boolean?) {
        io.cloudx.sdk.internal.privacy.ManualPrivacyState.hasUserConsent = hasUserConsent
        trackPrivacyCall(io.cloudx.sdk.internal.telemetry.TelemetryMetric.SetHasUserConsent)
    }

    /**
     * Sets whether the user opted out of the sale of personal data (US privacy laws); null clears
     * it. IAB GPP/US Privacy values take precedence when present. Adapters hear the change.
     */
    @JvmStatic
    public fun setDoNotSell(doNotSell: Boolean?) {
        io.cloudx.sdk.internal.privacy.ManualPrivacyState.isDoNotSell = doNotSell
        trackPrivacyCall(io.cloudx.sdk.internal.telemetry.TelemetryMetric.SetDoNotSell)
    }

    /** Sets the app's hashed id of the user, sent with bid requests; null or blank clears it. */
    @JvmStatic
    public fun setHashedUserId(hashedUserId: String?) {
        io.cloudx.sdk.internal.state.SdkKeyValueState.hashedUserId = hashedUserId?.takeIf { it.isNotBlank() }
        trackPrivacyCall(io.cloudx.sdk.internal.telemetry.TelemetryMetric.SetHashedUserId)
    }

    /** Replaces the user-level key-values sent with bid requests; an empty map clears them. */
    @JvmStatic
    public fun setUserKeyValues(keyValues: Map<String, String>) {
        io.cloudx.sdk.internal.state.SdkKeyValueState.userKeyValues.run {
            clear()
            putAll(keyValues)
        }
        trackPrivacyCall(io.cloudx.sdk.internal.telemetry.TelemetryMetric.SetUserKeyValues)
    }

    /** Replaces the app-level key-values sent with bid requests; an empty map clears them. */
    @JvmStatic
    public fun setAppKeyValues(keyValues: Map<String, String>) {
        io.cloudx.sdk.internal.state.SdkKeyValueState.appKeyValues.run {
            clear()
            putAll(keyValues)
        }
        trackPrivacyCall(io.cloudx.sdk.internal.telemetry.TelemetryMetric.SetAppKeyValues)
    }

    private fun trackPrivacyCall(metric: io.cloudx.sdk.internal.telemetry.TelemetryMetric) =
        io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(metric)

    // ── Arbiter ───────────────────────────────────────────────────────────────

    private val arbiterCoordinator by lazy { io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator() }

    /**
     * Compares the bids of [configuration] and reports the winner to [listener]: no bids gives
     * [CloudXArbiterPlatform.NONE], one bid is returned as is, several are compared by the
     * arbiter service (or locally by price when it is unavailable or fails).
     */
    @JvmStatic
    public fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        arbiterCoordinator.run(configuration, listener)
    }

    /**
     * Suspend form of [arbiter].
     */
    public suspend fun arbiter(configuration: CloudXArbiterConfiguration): CloudXArbiterResult =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            arbiterCoordinator.run(configuration) { result ->
                if (cont.isActive) cont.resumeWith(Result.success(result))
            }
        }

    // ── Revenue ───────────────────────────────────────────────────────────────

    /**
     * Registers a listener that hears [CloudXAdRevenueListener.onAdRevenuePaid] for every ad;
     * registering the same instance twice has no effect.
     */
    @JvmStatic
    public fun registerAdRevenueListener(listener: CloudXAdRevenueListener) {
        io.cloudx.sdk.internal.connector.AdRevenueDispatcher.register(listener)
    }

    /** Removes a listener added with [registerAdRevenueListener]. */
    @JvmStatic
    public fun unregisterAdRevenueListener(listener: CloudXAdRevenueListener) {
        io.cloudx.sdk.internal.connector.AdRevenueDispatcher.unregister(listener)
    }

    /**
     * Reports revenue the app got from another platform. Returns true if the SDK took it for
     * revenue tracking or for its realized prices; false before initialization.
     */
    @JvmStatic
    public fun reportRevenueData(data: CloudXRevenueData): Boolean {
        val sdkContext = io.cloudx.sdk.internal.CXSdk.instanceOrNull?.sdkContext ?: run {
            io.cloudx.sdk.internal.CXLogger.w("CloudX", "reportRevenueData: SDK is not initialized, dropping")
            return false
        }
        val tracked = sdkContext.ilrdTracker?.reportRevenueData(data) ?: false
        val realized = sdkContext.realizedPriceFeed.accept(data)
        return tracked || realized
    }

    // ── Ad quality ────────────────────────────────────────────────────────────

    /**
     * Sets the gate the SDK asks before it shows an ad; null removes it.
     */
    @JvmStatic
    public fun setAdQualityGate(gate: CloudXAdQualityGate?) {
        io.cloudx.sdk.internal.connector.AdQualityGateHolder.register(gate)
    }

    // ── Mediation debugger ────────────────────────────────────────────────────

    /**
     * Opens the mediation debugger screens.
     */
    @JvmStatic
    public fun showMediationDebugger(context: android.content.Context) {
        io.cloudx.sdk.internal.debugger.MediationDebugger.show(context)
    }

    // ── Banner, MREC and native ads ───────────────────────────────────────────

    /**
     * Creates a 320x50 banner view for [adUnitId]. Add it to a layout; it loads (and refreshes,
     * unless the ad unit disables auto-refresh) once the SDK is initialized.
     */
    @JvmStatic
    public fun createBanner(context: android.content.Context, adUnitId: String): CloudXAdView {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.banner.CXAdView(
            context, adUnitId, io.cloudx.sdk.internal.AdType.AdView.Banner,
        ).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateBanner(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }

    /** Creates a 300x250 MREC view for [adUnitId]; behaves as [createBanner]. */
    @JvmStatic
    public fun createMREC(context: android.content.Context, adUnitId: String): CloudXAdView {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.banner.CXAdView(
            context, adUnitId, io.cloudx.sdk.internal.AdType.AdView.MREC,
        ).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateMrec(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }

    /** Creates a loader of native ads for [adUnitId]. */
    @JvmStatic
    public fun createNativeAdLoader(adUnitId: String): CloudXNativeAdLoader {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader(adUnitId).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateNative(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }

    // ── Fullscreen ads ────────────────────────────────────────────────────────

    /**
     * Creates an interstitial ad for [adUnitId]. Call [CloudXInterstitialAd.load], then
     * [CloudXInterstitialAd.show] once it is ready.
     */
    @JvmStatic
    public fun createInterstitial(adUnitId: String): CloudXInterstitialAd {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd(adUnitId).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateInterstitial(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }

    /** Creates a rewarded ad for [adUnitId]; behaves as [createInterstitial] and reports rewards. */
    @JvmStatic
    public fun createRewarded(adUnitId: String): CloudXRewardedAd {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd(adUnitId).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateRewarded(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }

    /** Creates an app-open ad for [adUnitId]; behaves as [createInterstitial]. */
    @JvmStatic
    public fun createAppOpen(adUnitId: String): CloudXAppOpenAd {
        val start = android.os.SystemClock.uptimeMillis()
        return io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd(adUnitId).also {
            io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector.instance.track(
                io.cloudx.sdk.internal.telemetry.TelemetryMetric.CreateAppOpen(android.os.SystemClock.uptimeMillis() - start)
            )
        }
    }
}
