package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.media.MediaMetadataRetriever
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VAST fullscreen renderer.
 *
 * [load] checks the ADM size and WebView bridge support, then runs the load pipeline under
 * [LOAD_TIMEOUT]: wrapper resolution, media selection, media download and caching, duration
 * probing, coordinator and bridge setup, and loading the video harness HTML.
 * Pre-visible failures are reported as [FullscreenAd.Listener.onLoadError]; post-load WebView
 * failures are observed after `onLoad` and routed by the current [Phase].
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal class VastFullscreenAd(
    private val context: Context,
    private val adm: String,
    internal val vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    private val isRewarded: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
    private val resolver: VastWrapperResolver =
        VastWrapperResolver(VastParser(), CloudXHttpClient.instance(context)),
    private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
    private val downloader: VastMediaDownloader = VastMediaDownloader(
        cache = mediaCache,
        httpClient = CloudXHttpClient.instance(context),
    ),
    createEventTracker: (CoroutineScope) -> VastEventTracker = { trackerScope ->
        VastEventTracker(CloudXHttpClient.instance(context), trackerScope, rendererTelemetry)
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = ViewabilityTrackerCreator(vastWebView),
    private val buildHarnessHtml: (url: String, muted: Boolean) -> String = { url, muted ->
        VastVideoHtml.build(context, url, muted)
    },
    private val createBridge: (VastBridgeHandler) -> VastBridge = { handler ->
        VastBridge(handler = handler, rendererTelemetry = rendererTelemetry)
    },
    private val createOmidSession: (List<VastVerification>) -> OmidAdSession? = { verifications ->
        OmidSessionFactory.videoSession(
            vastWebView,
            verifications,
            omidCreativeInfo,
            OmidManager.instance(context),
            rendererTelemetry,
        )
    },
    private val probeMediaDurationSeconds: (File) -> Double? = { file ->
        val retriever = MediaMetadataRetriever()
        try {
            // Probing reads the local file path; any exception yields null so an unknown duration
            // never fails the load.
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
                ?.takeIf { it > 0.0 }
        } catch (e: Exception) {
            null
        } finally {
            // Release runs on every path so the retriever's native resources are freed.
            try {
                retriever.release()
            } catch (_: Exception) {
                // never fails the load over a resource-release glitch
            }
        }
    },
    // Presents the container and suspends until it is dismissed; substitutable for tests.
    private val presenter: VastPresenter = VastAdActivityPresenter(VastAdActivity),
    // Returns true when a presented container was dismissed.
    private val dismissContainer: () -> Boolean = DismissCurrentAction(VastAdActivity),
    private val screenWidthPx: Int = context.resources.displayMetrics.widthPixels,
    private val screenHeightPx: Int = context.resources.displayMetrics.heightPixels,
    // Target bitrate in Kbps; null uses the connection-type default.
    private val mediaTargetBitrateKbps: Int? = null,
    // Continuous viewable dwell required before the impression is recorded.
    videoViewableImpressionDwell: Duration = VIEWABLE_IMPRESSION_DWELL,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
) : FullscreenAd {

    /** Main-thread (immediate) scope for all controller-owned work. */
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")

    // Close and skip delays come from the bid's player config.
    private val closeButtonDelay: Duration = resolveCloseButtonDelay(playerConfig?.closeDelay)
    private val playerSkipDelay: Duration = playerConfig?.skipDelay ?: Duration.ZERO
    private val mutedByDefault: Boolean = playerConfig?.mutedByDefault ?: false
    private val configuredCtaText: String? = playerConfig?.ctaText
    private val orientation: String? = playerConfig?.orientation
    private val decConfig: DoubleEndCardConfig? = playerConfig?.decConfig

    private val eventTracker: VastEventTracker = createEventTracker(scope)

    internal val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope)

    // Gates the impression on continuous viewable playback dwell.
    internal val impressionGate =
        VastViewableImpressionGate(dwell = videoViewableImpressionDwell)

    /** Lifecycle phase of the ad. */
    private enum class Phase {
        /** Before `show()`. */
        LOADING,

        /** `show()` entered; the presenter has not reported visible yet. */
        PRESENTING,

        /** Presenter reported visible; video playing or end cards displayed. */
        VISIBLE,

        /** Post-load failure while visible. Terminal. */
        ERRORED,
    }

    private enum class PresentationTerminalEvent {
        DISMISSED,
        FAILED,
    }

    // Volatile because destroy is synchronized and may be called off the main scope.
    @Volatile private var phase: Phase = Phase.LOADING

    @Volatile private var impressionFired: Boolean = false
    private var certControlSurface: CXDebugConfig.VastCertControlSurface? = null
    internal var certMuted = mutedByDefault
    @Volatile private var destroyed: Boolean = false
    /** Latch so exactly one terminal listener callback is delivered. */
    private var terminalReported: Boolean = false
    /** Sticky reward gate: set once the video completes or playback reaches the rewarded skip
     * offset; the terminal dismissal then emits `onComplete` before `onHide`. */
    private var rewardEligible: Boolean = false
    /** True once playback reached the completed event. */
    private var videoCompleted: Boolean = false
    /**
     * True once the end-card phase is active (video completed or skipped). Play-phase uiState
     * writers stop updating the overlay once it is set.
     */
    private var endCardsPresented: Boolean = false
    /** Waits for the qualified impression; cancelled when the presentation ends or fails. */
    private var impressionJob: Job? = null
    /** Escape hatch for stalled playback; cancelled on pause, skip and completion. */
    private var escapeHatchJob: Job? = null
    /** Delayed close-button reveal for the current end card. */
    private var endCardCloseJob: Job? = null

    private var resolvedAd: VastResolvedAd? = null
    /** URL of the selected media file, used for macros and error beacons. */
    private var assetUri: String? = null
    /** Override for `renderer_no_compatible_media` when a selected URL is blank or invalid. */
    private var mediaReasonOverride: String? = null
    /** Cache lease on the downloaded media; released on destroy. */
    internal var mediaLease: VastMediaLease? = null

    internal var coordinator: VastPlaybackCoordinator? = null
    private var endCardController: VastEndCardController? = null
    private var endCardIndex: Int = -1
    /** OMID session for this ad. */
    private var omidSession: OmidAdSession? = null
    /** Uptime millis when the container went visible (VAST TTFF). */
    private var visibleAtMillis: Long? = null
    private var ttffReported: Boolean = false

    /** Overlay state read by the presented container. */
    private val uiState = MutableStateFlow(VastContainerUiState())
    private val logger = CXLogger.forComponent(TAG)

    override fun getListener(): FullscreenAd.Listener = listener

    private val wasShown: Boolean
        get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    // Byte-size precheck: an empty or oversize ADM fails before any parse, wrapper fetch or
    // download. The size is measured in UTF-8 bytes, not chars.
    override fun load() {
        val admBytes = adm.toByteArray(Charsets.UTF_8).size

        // Returns true when the UTF-8 byte count is rejected; zero bytes is reported as
        // empty_vast, anything else as oversize_adm, both under VAST 100.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            // ADM size rejection is reported as VAST 100.
            val detailOverride = if (admBytes == 0) "empty_vast" else "oversize_adm"
            trackVastFailure(100, detailOverride)
            getListener().onLoadError()
            return
        }

        if (!vastWebView.isBridgeSupported()) {
            logger.e("load fail: BRIDGE_UNSUPPORTED (isBridgeSupported=false)")
            rendererTelemetry.track("renderer_load_failed", "bridge_unsupported")
            getListener().onLoadError()
            return
        }

        scope.launch {
            // A null result means the whole pipeline exceeded 30 seconds; withTimeoutOrNull
            // cancels it at its next suspension point.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) { loadPipelineResult() }
            if (result == null) {
                logger.e("load fail: LOAD_TIMEOUT after $LOAD_TIMEOUT")
                rendererTelemetry.track(
                    "renderer_load_failed",
                    "loading_indicator_timeout",
                )
                getListener().onLoadError()
                return@launch
            }

            when (result) {
                is CXResult.Success -> {
                    rendererTelemetry.track("renderer_creative_size_bytes", value = admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    getListener().onLoad()
                    // Post-load failures are observed only after onLoad.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    logger.e("load fail (pipeline): error=${result.error} vastCode=${result.error.toVastErrorCode()}")
                    when (val vastCode = result.error.toVastErrorCode()) {
                        null -> {
                            rendererTelemetry.emitRendererFailure(
                                error = result.error,
                                nonCrashMetricName = "renderer_load_failed",
                                nonCrashFallbackReason = "initial_load_failure",
                            )
                        }

                        else -> {
                            rendererTelemetry.track(
                                "renderer_load_failed",
                                "initial_load_failure",
                                VAST_ERROR_DOMAIN,
                                vastCode,
                            )
                            // The media reason set by the pipeline (for example invalid_media_url)
                            // overrides the one derived from the code.
                            trackVastFailure(vastCode, parseReasonOverride = null, mediaReasonOverride = mediaReasonOverride)
                        }
                    }
                    getListener().onLoadError()
                }
            }
        }
    }

    /** Tracks the VAST error code plus a parse or media reason derived from it. */
    private fun trackVastFailure(
        vastCode: Int,
        parseReasonOverride: String? = null,
        mediaReasonOverride: String? = null,
    ) {
        rendererTelemetry.track("renderer_vast_error_code", vastCode.toString())
        // Parse reasons take precedence; when one applies, no media reason is tracked for the same
        // failure.
        val parseReason = parseReasonOverride ?: when (vastCode) {
            100 -> "malformed_xml"
            102 -> "version_unsupported"
            303 -> "no_ad"
            else -> null
        }
        if (parseReason != null) {
            rendererTelemetry.track("renderer_vast_parse_error", parseReason)
            return
        }
        val mediaReason = mediaReasonOverride ?: when (vastCode) {
            201 -> "no_linear_creative"
            403 -> "no_supported_media"
            else -> null
        }
        if (mediaReason != null) {
            rendererTelemetry.track("renderer_no_compatible_media", mediaReason)
        }
    }

    /**
     * Run the load pipeline: resolve wrappers, select and download the media file, then wire the
     * coordinator and load the harness HTML around the cached local file. Every failure returns a
     * [CXResult.Failure].
     */
    internal suspend fun loadPipeline(): CXResult<Unit> {
        // Reset so a reason left over from an earlier load does not leak into this one.
        mediaReasonOverride = null
        val resolutionResult = resolver.resolve(adm)
        when (resolutionResult) {
            is CXResult.Failure -> {
                val err = resolutionResult.error
                val vastCode = err.toVastErrorCode()
                if (vastCode != null && vastCode in WRAPPER_ERROR_CODES) {
                    rendererTelemetry.track("renderer_vast_wrapper_resolution", "failed", VAST_ERROR_DOMAIN, vastCode)
                }
                return resolutionResult
            }
            is CXResult.Success -> Unit
        }
        val resolved = resolutionResult.value
        resolvedAd = resolved
        if (resolved.wrapperDepth > 0) {
            rendererTelemetry.track("renderer_vast_wrapper_resolution", "resolved")
        }

        val selectedMedia = VastMediaFileSelector.select(
            mediaFiles = resolved.ad.linear.mediaFiles,
            screenWidthPx = screenWidthPx,
            screenHeightPx = screenHeightPx,
            targetBitrateKbps = resolveMediaTargetBitrate(),
        ) ?: run {
            mediaReasonOverride = "invalid_media_url"
            // A null selection is reported as VAST 403 with the invalid_media_url reason instead
            // of the generic no_supported_media.
            return vastFailure(403, "No media file with a usable URL.").also {
                fireErrorBeacon(403)
            }
        }
        assetUri = selectedMedia.url

        // Download the media to disk before the harness loads it.
        val downloadResult = downloader.download(selectedMedia)
        val downloadedFile = when (downloadResult) {
            is CXResult.Success -> downloadResult.value
            is CXResult.Failure -> {
                val err = downloadResult.error
                // Download errors without a VAST mapping fall back to 900 for the beacon.
                fireErrorBeacon(err.toVastErrorCode() ?: 900)
                return downloadResult
            }
        }
        // Acquiring the lease is NonCancellable so a load timeout or destroy cannot cancel between
        // acquisition and storing it in mediaLease; otherwise the lease would be held but never
        // released on destroy.
        val lease = withContext(NonCancellable + ioDispatcher) {
            mediaCache.acquire(downloadedFile).also { mediaLease = it }
        }
        // A null lease means the downloaded file is gone from the cache (for example evicted
        // between download and acquire); this maps to VAST 405 with an error beacon.
        if (lease == null) {
            rendererTelemetry.track("renderer_vast_media_missing")
            return vastFailure(405, "Downloaded VAST media is no longer available.").also {
                fireErrorBeacon(405)
            }
        }

        // Probe the duration of the downloaded local file, not the remote URL.
        val cachedDuration = withContext(ioDispatcher) {
            // Duration comes from the local cached file; null when metadata is missing,
            // unparseable or not positive.
            probeMediaDurationSeconds(downloadedFile)
        }
            ?.seconds

        val newCoordinator = VastPlaybackCoordinator(
            ad = resolved.ad,
            assetUri = selectedMedia.url,
            muted = mutedByDefault,
            eventTracker = eventTracker,
            telemetry = rendererTelemetry,
            cachedDuration = cachedDuration,
            listener = createCoordinatorListener(),
        )
        coordinator = newCoordinator

        // The bridge is registered before the harness HTML loads.
        if (!vastWebView.registerBridge(createBridge(newCoordinator))) {
            return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
        }
        val html = buildHarnessHtml(VastWebView.mediaUrlFor(downloadedFile), mutedByDefault)
        val loadResult = vastWebView.loadVideoHtml(html)
        if (loadResult is CXResult.Success) {
            if (resolved.wrapperDepth > 0) {
                rendererTelemetry.track("renderer_vast_wrapper_depth", resolved.wrapperDepth.toString())
            }
            omidSession = createOmidSession(resolved.ad.verifications).also { newSession ->
                newCoordinator.setOmidSession(newSession)
            }
            // The probed duration is preferred; the coordinator's duration is used only when
            // probing gave none.
            markOmidLoaded(cachedDuration ?: newCoordinator.duration)
        } else {
            fireErrorBeacon(405)
        }
        return loadResult
    }

    /** Marks the OMID session loaded with the skip offset resolved for the ad type: the rewarded
     *  offset may be absent (not skippable), the interstitial skip floor always exists. */
    private fun markOmidLoaded(duration: Duration) {
        val vastSkip = resolvedAd?.ad?.linear?.skipOffset
        // Rewarded ads may have no skip offset (null means not skippable); interstitials always
        // have a floor.
        val skipOffset = if (isRewarded) {
            resolveRewardedSkipOffset(playerSkipDelay, vastSkip, duration)
        } else {
            resolveSkipFloor(playerSkipDelay, vastSkip, duration)
        }
        omidSession?.markLoaded(
            isSkippable = skipOffset != null,
            skipOffsetSeconds = ((skipOffset?.inWholeMilliseconds ?: 0L) / 1000.0).toFloat(),
        )
    }

    private fun registerCertControlSurface() {
        certControlSurface = CertControlSurface(this).also { CXDebugConfig.vastCertControlSurface = it }
    }

    private suspend fun resolveMediaTargetBitrate(): Int {
        // An injected bitrate bypasses the connection lookup.
        mediaTargetBitrateKbps?.let { return it }
        return withContext(ioDispatcher) {
            val connectionInfo = ConnectionInfoProvider.instance(context).getConnectionInfo()
            VastMediaFileSelector.bitrateForConnection(connectionInfo?.type)
        }
    }

    /** Fires the VAST error beacon for [vastErrorCode] to the resolved ad's error URLs. */
    private fun fireErrorBeacon(vastErrorCode: Int) {
        // Without a resolved ad there are no error URLs, so failures before resolution fire no
        // beacon.
        val ad = resolvedAd ?: return
        eventTracker.fireError(ad.ad.errorUrls, vastErrorCode, assetUri)
    }

    /**
     * Waits for the WebView to report an unrecoverable error after load, then stops the
     * impression wait, reports the failure, fires the error beacon and routes it by phase.
     */
    private fun observePostLoadError(): Job = scope.launch {
        // Suspends until the WebView flag first turns true; launched only after onLoad, so
        // failures during load are reported through the pipeline result instead of this path.
        vastWebView.hasUnrecoverableError.first { it }
        // Errors surfacing after destroy are ignored so no listener callback follows teardown.
        if (destroyed) return@launch
        impressionJob?.cancel()
        val err = vastWebView.lastLoadError.value ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
        rendererTelemetry.emitRendererFailure(err, "renderer_render_failed", "post_load_failure")
        fireErrorBeacon(405)
        routePostLoadFailure()
    }

    /**
     * - [Phase.ERRORED] → no-op.
     * - [Phase.VISIBLE] → becomes ERRORED and dismisses the container; without a container the
     *   terminal `onHide` is delivered directly.
     * - [Phase.LOADING], [Phase.PRESENTING] → phase-appropriate failure once, then dismiss.
     */
    private fun routePostLoadFailure() {
        // ERRORED is terminal, so a second failure (WebView error plus playback error) is reported
        // only once.
        when (phase) {
            Phase.ERRORED -> {
            }
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                // When a container was dismissed, its presenter returns and
                // handlePresentationTerminalEvent sees ERRORED and emits onHide; only when nothing
                // was dismissed is onHide delivered here.
                if (dismissContainer()) {
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else {
                    // No container was dismissed: emit the terminal directly.
                    deliverTerminalOnce { getListener().onHide() }
                }
            }
            // Failure before visibility maps to onLoadError (LOADING) or onShowError (PRESENTING)
            // through deliverPhaseFailure; the latch keeps the later presenter return from
            // emitting a second terminal.
            Phase.LOADING, Phase.PRESENTING -> {
                deliverTerminalOnce {
                    deliverPhaseFailure()
                }
                dismissContainer()
            }
        }
    }

    override fun show() {
        phase = Phase.PRESENTING
        registerCertControlSurface()

        // The impression fires once the gate qualifies; the feeder reports surface
        // viewability to the gate until then.
        impressionJob = scope.launch {
            // The feeder is a child of the impression job, so cancelling impressionJob also stops
            // the viewability collection.
            val feeder = launch { collectVisibility() }
            // Suspends until the gate reports continuous viewable dwell; visibility of at least
            // 50% counts as viewable, and the dwell defaults to 2 seconds.
            impressionGate.qualified.first()
            feeder.cancel()
            impressionFired = true
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            getListener().onImpression()
        }

        // The presenter suspends until the container goes away; a normal return counts as
        // DISMISSED, any other throwable as FAILED.
        scope.launch {
            val terminalEvent = try {
                presenter.present(context, buildPresentation())
                PresentationTerminalEvent.DISMISSED
            } catch (cancelled: CancellationException) {
                impressionJob?.cancel()
                throw cancelled
            } catch (e: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            impressionJob?.cancel()
            handlePresentationTerminalEvent(terminalEvent)
        }
    }

    private fun buildPresentation(): VastPresentation {
        val linear = resolvedAd?.ad?.linear
        // A CTA is shown only when the linear creative has a click-through; the configured text
        // falls back to "Learn More".
        val ctaText = linear?.clickThroughUrl?.let { configuredCtaText ?: DEFAULT_CTA_TEXT }
        return VastPresentation(
            vastWebView = vastWebView,
            ctaText = ctaText,
            orientation = orientation,
            uiState = uiState,
            listener = createContainerListener(),
            telemetry = rendererTelemetry,
        )
    }

    private fun createContainerListener(): VastPresentation.Listener = object : VastPresentation.Listener {
        override fun onVisible() = this@VastFullscreenAd.onAdVisible()
        override fun onControlsReady(controls: VastOverlayControls) {
            val session = this@VastFullscreenAd.omidSession ?: return
            // Obstructions are cleared first so a recreated overlay does not leave stale views
            // registered.
            session.removeAllFriendlyObstructions()
            session.addFriendlyObstruction(controls.close, FriendlyObstructionPurpose.CLOSE_AD, "SDK close button")
            session.addFriendlyObstruction(controls.countdown, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK countdown")
            session.addFriendlyObstruction(controls.skip, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK skip button")
            controls.cta?.let { session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK CTA") }
            session.addFriendlyObstruction(controls.videoTapCatcher, FriendlyObstructionPurpose.OTHER, "SDK video tap surface")
            session.addFriendlyObstruction(controls.endCardTapCatcher, FriendlyObstructionPurpose.OTHER, "SDK end card tap surface")
        }
        override fun onSkip() {
            // Skip counts only while visible and before end cards; later skips are ignored.
            if (phase != Phase.VISIBLE) return
            if (!endCardsPresented) {
                coordinator?.fireSkip()
                escapeHatchJob?.cancel()
                presentEndCards(dismissIfEmpty = true)
            }
        }
        override fun onClose() {
            if (phase != Phase.VISIBLE) return
            // Close during playback fires the VAST close event; within end cards it advances to
            // the next card or dismisses.
            if (!endCardsPresented) coordinator?.fireClose()
            val ctrl = endCardController
            if (ctrl != null && ctrl.cardAt(endCardIndex + 1) != null) {
                showEndCard(endCardIndex + 1)
            } else {
                dismissContainer()
            }
        }
        override fun onCtaClick() = openLinearClickThrough()
        override fun onVideoClick() = openLinearClickThrough()
        override fun onEndCardClick() {
            val ctrl = endCardController ?: return
            val card = ctrl.cardAt(endCardIndex) ?: return
            val url = card.clickThroughUrl ?: return
            openClickThrough(url, null) { eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros()) }
        }
    }

    private fun openLinearClickThrough() {
        val url = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
        openClickThrough(url, null) { coordinator?.fireClickTrackings() }
    }

    private fun openClickThrough(url: String, webViewTouchAtMs: Long?, fireTrackings: () -> Unit) {
        externalLinkHandler.invoke(url)
            .onSuccess {
                // Latency is measured only for WebView touches with a positive timestamp and is
                // never negative.
                val latencyMs = webViewTouchAtMs?.takeIf { it > 0L }?.let {
                    (timeProviderService.uptimeMillis() - it).coerceAtLeast(0L)
                }
                rendererTelemetry.trackWebViewClick(url, latencyMs)
                fireTrackings()
                getListener().onClick()
            }
            .onFailure { rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed") }
    }

    /** Opens a click from inside the current end card's creative and fires that card's click
     *  trackings. Returns false when no end card is shown. */
    internal fun routeEndCardCreativeClick(url: String, touchAtMs: Long): Boolean {
        val controller = endCardController ?: return false
        val card = controller.cardAt(endCardIndex) ?: return false
        openClickThrough(url, touchAtMs) { eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros()) }
        return true
    }

    private fun clickMacros(): VastMacroValues = VastMacroValues(
        coordinator?.position,
        assetUri,
        null,
        null,
    )

    private fun onAdVisible() {
        // Only the first visible report in PRESENTING counts; a late report after destroy or after
        // a terminal callback does not restart playback.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        visibleAtMillis = timeProviderService.uptimeMillis()
        rendererTelemetry.track("renderer_render_success")
        getListener().onShow()
        // onShow may call destroy synchronously; playback and the escape hatch must not start on a
        // destroyed WebView.
        if (destroyed) return
        vastWebView.startVideo()
        scheduleEscapeHatch()
    }

    private fun reportTtff() {
        // TTFF is reported at most once, measured from onAdVisible to the first playback start;
        // when visibleAtMillis is unset the flag is still set and nothing is tracked.
        if (ttffReported) return
        ttffReported = true
        val shownAt = visibleAtMillis ?: return
        val elapsed = (timeProviderService.uptimeMillis() - shownAt).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_video_ttff_ms", value = elapsed)
    }

    /** Restartable escape hatch: waits for the remaining duration plus slack (or a fallback when
     *  the duration is unknown); re-armed when the duration is learned and on resume. */
    private fun scheduleEscapeHatch() {
        escapeHatchJob?.cancel()
        val duration = coordinator?.duration ?: Duration.ZERO
        val position = coordinator?.position ?: Duration.ZERO
        // Example: duration 30s at position 12s waits 18s + 5s slack = 23s; with an unknown or
        // zero duration the 60s fallback applies.
        val waitFor = if (duration.isPositive()) {
            (duration - position).coerceAtLeast(Duration.ZERO) + ESCAPE_HATCH_SLACK
        } else {
            ESCAPE_HATCH_FALLBACK
        }
        escapeHatchJob = scope.launch {
            delay(waitFor)
            if (destroyed) return@launch
            // The escape hatch forces the same path as a user skip when playback stalls past the
            // expected end.
            if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) {
                coordinator?.fireSkip()
                presentEndCards(dismissIfEmpty = true)
            }
        }
    }

    private fun createCoordinatorListener(): VastPlaybackCoordinator.Listener = object : VastPlaybackCoordinator.Listener {
        override fun onPlaybackStarted() {
            if (phase != Phase.VISIBLE) return
            reportTtff()
            val hasClick = resolvedAd?.ad?.linear?.clickThroughUrl != null
            uiState.value = uiState.value.copy(
                ctaAction = hasClick,
                videoClickAction = hasClick,
            )
        }
        override fun onPlaybackPaused() {
            // No escape hatch while paused.
            escapeHatchJob?.cancel()
        }
        override fun onPlaybackResumed() {
            if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
        }
        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
            impressionGate.onPlaybackProgress(position)
            // Once completed or in the end-card phase the overlay is no longer updated here.
            if (videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
            // Uses the same reward offset as markOmidLoaded, so OMID skippability and the overlay
            // countdown agree.
            uiState.value = if (isRewarded) {
                // Rewarded: count down to the reward offset; reaching it latches the reward.
                val skipOffset = resolvedAd?.ad?.linear?.skipOffset
                val rewardFloor = resolveRewardedSkipOffset(playerSkipDelay, skipOffset, duration)
                // The latch is sticky: once position reaches the offset, seeking or stalling later
                // does not clear rewardEligible.
                if (rewardFloor != null && position >= rewardFloor) {
                    rewardEligible = true
                }
                rewardedUiState(position, duration, rewardFloor)
            } else {
                interstitialUiState(position, duration)
            }
            return
        }
        override fun onPlaybackCompleted() {
            // A completion after a skip or escape hatch already moved to end cards is ignored, so
            // the reward is not granted by a late completed event.
            if (destroyed || endCardsPresented) return
            // Completion while visible can qualify the impression even if the dwell timer has not
            // elapsed.
            impressionGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
            rewardEligible = true
            videoCompleted = true
            escapeHatchJob?.cancel()
            presentEndCards(dismissIfEmpty = false)
        }
        override fun onPlaybackError(code: Int?, message: String) {
            if (destroyed) return
            rendererTelemetry.track(
                "renderer_render_failed",
                "post_load_failure",
                VAST_MEDIA_ERROR_DOMAIN,
                code,
            )
            routePostLoadFailure()
        }
        override fun onDurationKnown(duration: Duration) {
            // Re-arm the escape hatch against the real duration.
            if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
        }
    }

    /** Rewarded overlay: counts down to the reward offset (or to the end of the video when there
     *  is none); the close button opens once the offset is reached. */
    private fun rewardedUiState(position: Duration, duration: Duration, rewardFloor: Duration?): VastContainerUiState {
        if (rewardFloor == null) {
            // Whole video is the watch requirement.
            val remaining = (duration - position).coerceAtLeast(Duration.ZERO)
            return uiState.value.copy(
                countdownSeconds = if (duration.isPositive()) {
                    // Seconds are rounded up, so 0.2s left shows 1 and reaches 0 only via the null
                    // branch; example: 4.3s remaining shows 5.
                    kotlin.math.ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt()
                } else {
                    null
                },
                countdownFraction = if (duration.isPositive()) (remaining / duration).toFloat() else 1f,
                skipAction = false,
            )
        }
        // Example: offset 15s at position 9.5s leaves 5.5s, shown as 6 with fraction 5.5/15 ≈
        // 0.37.
        val remaining = rewardFloor - position
        return if (remaining.isPositive()) {
            uiState.value.copy(
                countdownSeconds = kotlin.math.ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
                countdownFraction = (remaining / rewardFloor).toFloat(),
                skipAction = false,
            )
        } else {
            // Reaching the reward offset opens the close button; rewarded ads never expose skip
            // here.
            uiState.value.copy(countdownSeconds = null, closeAction = true)
        }
    }

    private fun interstitialUiState(position: Duration, duration: Duration): VastContainerUiState {
        val skipFloor = resolveSkipFloor(
            playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration,
        )
        // Example: skip floor 5s at position 2s shows 3 and fraction 0.6; at or past 5s the skip
        // button appears.
        val remaining = skipFloor - position
        return if (remaining.isPositive()) {
            uiState.value.copy(
                countdownSeconds = kotlin.math.ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
                countdownFraction = (remaining / skipFloor).toFloat(),
                skipAction = false,
            )
        } else {
            uiState.value.copy(countdownSeconds = null, skipAction = true)
        }
    }

    private fun presentEndCards(dismissIfEmpty: Boolean) {
        // Set before any early return so play-phase writers stop touching the overlay even when
        // there is no resolved ad.
        endCardsPresented = true
        val ad = resolvedAd ?: run {
            dismissContainer()
            return
        }
        val ctrl = VastEndCardController(ad.ad, decConfig, screenWidthPx, screenHeightPx)
        endCardController = ctrl
        if (ctrl.cards.isEmpty()) {
            // Without end cards: a skip closes immediately, completion shows the close button.
            if (dismissIfEmpty) dismissContainer() else uiState.value = VastContainerUiState(closeAction = true)
        } else showEndCard(0)
    }

    private fun showEndCard(index: Int) {
        val ctrl = endCardController ?: return
        val card = ctrl.cardAt(index) ?: return
        endCardIndex = index
        vastWebView.loadEndCardHtml(card.html)
        rendererTelemetry.track("renderer_end_card_shown", card.kind)
        vastWebView.setEndCardNavigationHandler(
            if (card.routesCreativeClick) EndCardClickRouter(this) else null
        )
        eventTracker.fireTrackingEvent(VastTrackingEvent.CREATIVE_VIEW, card.creativeViewUrls, clickMacros())
        // The overlay state is replaced, not copied, so countdown and skip state from playback do
        // not carry into the end card.
        uiState.value = VastContainerUiState(
            closeAction = !closeButtonDelay.isPositive(),
            endCardClickAction = card.clickThroughUrl != null,
        )
        // Each card restarts its own close delay; the previous card's pending reveal is cancelled
        // so it cannot open close early.
        endCardCloseJob?.cancel()
        if (closeButtonDelay.isPositive()) {
            endCardCloseJob = scope.launch {
                delay(closeButtonDelay)
                uiState.value = uiState.value.copy(closeAction = true)
            }
        }
    }

    private fun handlePresentationTerminalEvent(terminalEvent: PresentationTerminalEvent) {
        if (destroyed) return
        // Only one terminal callback is delivered; routePostLoadFailure and deliverTerminalOnce
        // share this latch.
        if (terminalReported) return
        terminalReported = true
        if (phase == Phase.ERRORED) {
            getListener().onHide()
        } else if (terminalEvent == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
            // The reward is delivered before onHide once the sticky latch is set.
            if (rewardEligible) {
                getListener().onComplete()
            } else if (isRewarded) {
                rendererTelemetry.track("fullscreen_reward_forfeit")
            }
            getListener().onHide()
        } else {
            rendererTelemetry.track("renderer_render_failed", "presentation_failure")
            deliverPhaseFailure()
        }
    }

    /** Phase-appropriate terminal emit, called behind the [deliverTerminalOnce] latch. */
    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.VISIBLE, Phase.ERRORED -> getListener().onHide()
            Phase.LOADING -> getListener().onLoadError()
            Phase.PRESENTING -> getListener().onShowError()
        }
    }

    private inline fun deliverTerminalOnce(block: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        block()
    }

    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // The global debug surface is cleared only when it still refers to this ad's surface, so
        // another ad's registration is left in place.
        if (certControlSurface != null && CXDebugConfig.vastCertControlSurface === certControlSurface) {
            CXDebugConfig.vastCertControlSurface = null
        }
        certControlSurface = null
        // A close while shown but before the impression fired is tracked for diagnostics.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        coordinator?.reportUnfiredEvents()
        // Cancels in-flight jobs (load pipeline, impression wait, escape hatch, end-card close
        // reveal) but keeps the scope alive so the teardown coroutine below can still launch; the
        // scope itself is cancelled only after teardown completes.
        scope.coroutineContext.cancelChildren()
        // Teardown runs in a fixed order with nested finally blocks so a throw in one step never
        // skips the rest: trackers first, then the OMID session, then the WebView, and the media
        // lease last on the IO dispatcher.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    omidSession?.finish()
                } finally {
                    try {
                        vastWebView.destroy()
                    } finally {
                        withContext(ioDispatcher) {
                            releaseMediaLease()
                        }
                    }
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    companion object {
        const val TAG = "VastFullscreenAd"
        val LOAD_TIMEOUT: Duration = 30.seconds
        val ESCAPE_HATCH_SLACK: Duration = 5.seconds
        val ESCAPE_HATCH_FALLBACK: Duration = 60.seconds
        const val DEFAULT_CTA_TEXT = "Learn More"
        val VIEWABLE_IMPRESSION_DWELL: Duration = 2.seconds
        const val VIEWABLE_IMPRESSION_VISIBLE_PERCENT = 50.0f

        const val VAST_ERROR_DOMAIN = "io.cloudx.vast"

        const val VAST_MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"

        val WRAPPER_ERROR_CODES: Set<Int> = setOf(300, 301, 302)
    }
}

/**
 * Used only when neither the player delay nor the skipoffset gives a value.
 */
val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.toDuration(DurationUnit.SECONDS)

/** Skip floor: the resolved skip offset, or [DEFAULT_VIDEO_SKIP_FLOOR] when none resolves. */
internal fun resolveSkipFloor(playerSkipDelay: Duration, skipOffset: VastSkipOffset?, duration: Duration): Duration =
    resolveRewardedSkipOffset(
        playerSkipDelay = playerSkipDelay,
        skipOffset = skipOffset,
        duration = duration,
    ) ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Resolves the skip offset WITHOUT the visual Skip-control default: a positive player skip delay wins;
 * otherwise the VAST skipoffset is used (a time, or a percentage of a positive duration).
 */
internal fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration? {
    // Zero or negative player delays fall through to the skipoffset.
    playerSkipDelay.takeIf { it.isPositive() }?.let { return it }
    // A percent offset scales the duration: 25% of 20s gives 5s. A Time offset is returned as is,
    // even when zero.
    return when (skipOffset) {
        is VastSkipOffset.Time -> skipOffset.offset
        is VastSkipOffset.Percent ->
            if (duration.isPositive()) duration * (skipOffset.percent / 100.0) else null
        // Null here makes resolveSkipFloor fall back to 5 seconds.
        null -> null
    }
}
