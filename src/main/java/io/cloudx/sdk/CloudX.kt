/*
 * Public facade of the SDK. initialize claims the init slot synchronously, wraps the app's
 * listener so every outcome also records an SdkInit metric, and runs initialization on a lazily
 * created IO scope. The privacy and key-value setters write process-wide state objects and record
 * a telemetry metric per call. arbiter delegates to a lazily created coordinator. Each create
 * method builds an internal implementation through timedCreate, which records how long
 * construction took.
 */
package io.cloudx.sdk

import android.content.Context
import android.os.SystemClock
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.runInitialization
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Entry point of the CloudX SDK: initialization, ad creation, privacy and revenue settings.
 */
public object CloudX {

    // ── Initialization ────────────────────────────────────────────────────────

    private val initScope by lazy { ThreadUtils.createIOScope("CloudXInitialize") }

    /**
     * Initializes the SDK with the app key of [configuration]; [listener] hears
     * [CloudXInitializationListener.onInitialized] or
     * [CloudXInitializationListener.onInitializationFailed] on the main thread. A call while an
     * init is running waits for it; a call after a failed init tries again.
     */
    @JvmStatic
    public fun initialize(configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) {
        // Taken on the caller's thread, so the recorded duration includes waiting for the IO scope
        // and for any init already running.
        val start = SystemClock.uptimeMillis()
        // Closes over start; the wrapping listener calls it once per outcome, with null on
        // success.
        fun trackInit(error: CloudXError?) = TelemetryMetricsCollector.instance.track(
            TelemetryMetric.SdkInit(
                duration = SystemClock.uptimeMillis() - start,
                error = error?.toTelemetryError(),
            )
        )
        // Records telemetry first, then forwards the same outcome to the app's listener.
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
        val sdk = CXSdk.instance
        // Claimed before the coroutine is launched, so claims follow the order of calls rather
        // than the order the coroutines get scheduled.
        val claimedInit = sdk.claimInit()
        // Returns without waiting; the result reaches the listener from runInitialization.
        initScope.launch {
            sdk.runInitialization(claimedInit, ApplicationContext(), configuration, trackingListener)
        }
    }

    /**
     * Suspend form of [initialize].
     */
    public suspend fun initialize(configuration: CloudXInitializationConfiguration): CloudXInitializationResult =
        suspendCancellableCoroutine { cont ->
            initialize(configuration, object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    // A cancelled caller only drops the result here; initialization keeps running
                    // in initScope, which is not tied to the continuation.
                    if (cont.isActive) cont.resumeWith(Result.success(CloudXInitializationResult.Success(configuration)))
                }

                override fun onInitializationFailed(cloudXError: CloudXError) {
                    // Failure resumes normally with a Failure value instead of throwing into the
                    // caller.
                    if (cont.isActive) cont.resumeWith(Result.success(CloudXInitializationResult.Failure(cloudXError)))
                }
            })
        }

    /** Sets the lowest level the SDK logs at; [CloudXLogLevel.NONE] silences it. */
    @JvmStatic
    public fun setLogLevel(level: CloudXLogLevel) {
        // Read by CXLogger; entries below this level's priority are dropped.
        CXLogger.minLogLevel = level
    }

    // ── Privacy and user data ─────────────────────────────────────────────────

    /**
     * Sets whether the user gave consent to personalized ads; null clears it. IAB TCF/GPP values
     * in the default SharedPreferences take precedence when present. Adapters hear the change.
     */
    @JvmStatic
    public fun setHasUserConsent(hasUserConsent: Boolean?) {
        // Stored in ManualPrivacyState, then recorded as a telemetry call.
        ManualPrivacyState.hasUserConsent = hasUserConsent
        trackPrivacyCall(TelemetryMetric.SetHasUserConsent)
    }

    /**
     * Sets whether the user opted out of the sale of personal data (US privacy laws); null clears
     * it. IAB GPP/US Privacy values take precedence when present. Adapters hear the change.
     */
    @JvmStatic
    public fun setDoNotSell(doNotSell: Boolean?) {
        // Stored in the same shared privacy state as consent, then recorded.
        ManualPrivacyState.isDoNotSell = doNotSell
        trackPrivacyCall(TelemetryMetric.SetDoNotSell)
    }

    /** Sets the app's hashed id of the user, sent with bid requests; null or blank clears it. */
    @JvmStatic
    public fun setHashedUserId(hashedUserId: String?) {
        // Blank input counts as clearing, so "  " stores null just as null does.
        SdkKeyValueState.hashedUserId = hashedUserId?.takeIf { it.isNotBlank() }
        trackPrivacyCall(TelemetryMetric.SetHashedUserId)
    }

    /** Replaces the user-level key-values sent with bid requests; an empty map clears them. */
    @JvmStatic
    public fun setUserKeyValues(keyValues: Map<String, String>) {
        // Replaces instead of merging: keys missing from keyValues are removed.
        SdkKeyValueState.userKeyValues.run {
            clear()
            putAll(keyValues)
        }
        trackPrivacyCall(TelemetryMetric.SetUserKeyValues)
    }

    /** Replaces the app-level key-values sent with bid requests; an empty map clears them. */
    @JvmStatic
    public fun setAppKeyValues(keyValues: Map<String, String>) {
        // Same replace-all behaviour as setUserKeyValues, for the app-level map.
        SdkKeyValueState.appKeyValues.run {
            clear()
            putAll(keyValues)
        }
        trackPrivacyCall(TelemetryMetric.SetAppKeyValues)
    }

    /**
     * Every privacy and key-value setter records exactly one metric of its own type.
     */
    private fun trackPrivacyCall(metric: TelemetryMetric) =
        TelemetryMetricsCollector.instance.track(metric)

    // ── Arbiter ───────────────────────────────────────────────────────────────

    private val arbiterCoordinator by lazy { CXArbiterCoordinator() }

    /**
     * Compares the bids of [configuration] and reports the winner to [listener]: no bids gives
     * [CloudXArbiterPlatform.NONE], one bid is returned as is, several are compared by the
     * arbiter service (or locally by price when it is unavailable or fails).
     */
    @JvmStatic
    public fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        // The callback form of the coordinator run; the suspend form passes a lambda instead.
        arbiterCoordinator.run(configuration, listener)
    }

    /**
     * Suspend form of [arbiter].
     */
    public suspend fun arbiter(configuration: CloudXArbiterConfiguration): CloudXArbiterResult =
        suspendCancellableCoroutine { cont ->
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
        // Registration goes to AdRevenueDispatcher, which receives the paid-ad callbacks.
        AdRevenueDispatcher.register(listener)
    }

    /** Removes a listener added with [registerAdRevenueListener]. */
    @JvmStatic
    public fun unregisterAdRevenueListener(listener: CloudXAdRevenueListener) {
        // Removes the listener from the same dispatcher.
        AdRevenueDispatcher.unregister(listener)
    }

    /**
     * Reports revenue the app got from another platform. Returns true if the SDK took it for
     * revenue tracking or for its realized prices; false before initialization.
     */
    @JvmStatic
    public fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // CXSdk.instanceOrNull is null before initialization, so the data is dropped with a
        // warning and false is returned.
        val sdkContext = CXSdk.instanceOrNull?.sdkContext ?: run {
            CXLogger.w("CloudX", "reportRevenueData: SDK is not initialized, dropping")
            return false
        }
        // A missing ilrd tracker counts as not tracked.
        val tracked = sdkContext.ilrdTracker?.reportRevenueData(data) ?: false
        // Evaluated before the OR, so the realized price feed always receives the data, even when
        // the tracker already took it.
        val realized = sdkContext.realizedPriceFeed.accept(data)
        return tracked || realized
    }

    // ── Ad quality ────────────────────────────────────────────────────────────

    /**
     * Sets the gate the SDK asks before it shows an ad; null removes it.
     */
    @JvmStatic
    public fun setAdQualityGate(gate: CloudXAdQualityGate?) {
        // Passing null removes the gate that is currently registered.
        AdQualityGateHolder.register(gate)
    }

    // ── Mediation debugger ────────────────────────────────────────────────────

    /**
     * Opens the mediation debugger screens.
     */
    @JvmStatic
    public fun showMediationDebugger(context: Context) {
        // Only forwards the context to MediationDebugger.
        MediationDebugger.show(context)
    }

    // ── Banner, MREC and native ads ───────────────────────────────────────────

    /**
     * Creates a 320x50 banner view for [adUnitId]. Add it to a layout; it loads (and refreshes,
     * unless the ad unit disables auto-refresh) once the SDK is initialized.
     */
    @JvmStatic
    public fun createBanner(context: Context, adUnitId: String): CloudXAdView {
        // The metric constructor reference receives the construction time in milliseconds.
        return timedCreate(TelemetryMetric::CreateBanner) {
            CXAdView(context, adUnitId, AdType.AdView.Banner)
        }
    }

    /** Creates a 300x250 MREC view for [adUnitId]; behaves as [createBanner]. */
    @JvmStatic
    public fun createMREC(context: Context, adUnitId: String): CloudXAdView {
        // Same as createBanner, but with the MREC ad type and metric.
        return timedCreate(TelemetryMetric::CreateMrec) {
            CXAdView(context, adUnitId, AdType.AdView.MREC)
        }
    }

    /** Creates a loader of native ads for [adUnitId]. */
    @JvmStatic
    public fun createNativeAdLoader(adUnitId: String): CloudXNativeAdLoader {
        // Loading starts only when the app calls loadAd on the returned loader.
        return timedCreate(TelemetryMetric::CreateNative) {
            CXNativeAdLoader(adUnitId)
        }
    }

    // ── Fullscreen ads ────────────────────────────────────────────────────────

    /**
     * Creates an interstitial ad for [adUnitId]. Call [CloudXInterstitialAd.load], then
     * [CloudXInterstitialAd.show] once it is ready.
     */
    @JvmStatic
    public fun createInterstitial(adUnitId: String): CloudXInterstitialAd {
        // Only constructs the object; nothing loads until load is called.
        return timedCreate(TelemetryMetric::CreateInterstitial) {
            CXInterstitialAd(adUnitId)
        }
    }

    /** Creates a rewarded ad for [adUnitId]; behaves as [createInterstitial] and reports rewards. */
    @JvmStatic
    public fun createRewarded(adUnitId: String): CloudXRewardedAd {
        // Constructed the same way as the interstitial, with its own metric.
        return timedCreate(TelemetryMetric::CreateRewarded) {
            CXRewardedAd(adUnitId)
        }
    }

    /** Creates an app-open ad for [adUnitId]; behaves as [createInterstitial]. */
    @JvmStatic
    public fun createAppOpen(adUnitId: String): CloudXAppOpenAd {
        // Constructed the same way as the interstitial, with its own metric.
        return timedCreate(TelemetryMetric::CreateAppOpen) {
            CXAppOpenAd(adUnitId)
        }
    }

    /** Runs [create] and records how long it took as the metric [metric] builds. */
    private inline fun <T> timedCreate(metric: (Long) -> TelemetryMetric, create: () -> T): T {
        // uptimeMillis keeps counting during deep sleep pauses? No: it is the monotonic clock that
        // excludes deep sleep, so the duration is not affected by wall-clock changes.
        val start = SystemClock.uptimeMillis()
        // The metric is recorded only after create returns; if create throws, nothing is tracked.
        return create().also {
            TelemetryMetricsCollector.instance.track(metric(SystemClock.uptimeMillis() - start))
        }
    }
}
