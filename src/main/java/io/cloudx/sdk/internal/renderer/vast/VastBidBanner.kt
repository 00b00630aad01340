/*
 * Plays a VAST video inside an inline ad view. load rejects oversized markup or a WebView without
 * bridge support, then awaits loadResult for up to 30 seconds. loadPipeline resolves wrappers,
 * picks a media file for the screen, downloads and leases it from the cache, wires a playback
 * coordinator to the page through a bridge, loads the page and may open an OMID session. On
 * success the container (video, tap-through overlay, mute control) is handed over and three
 * coroutines start: exposure collection, the impression wait on the viewable-impression gate and a
 * post-load error watcher. Coordinator callbacks feed the gate and end playback, and destroy tears
 * everything down in a fixed order.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Inline (banner / MREC) VAST adapter: resolves the VAST, caches the media, plays it in an inline
 * [VastWebView] while the view is at least 50% visible, with a mute toggle and a tap-through
 * overlay. The impression fires after continuous viewable playback ([VastViewableImpressionGate]).
 */
internal class VastBidBanner(
    private val context: Context,
    private val adm: String,
    private val vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    /** Null disables OMID for inline video. */
    private val omidCreativeInfo: OmidCreativeInfo?,
    startMuted: Boolean,
    private val listener: CloudXAdViewAdapterListener,
    internal val rendererTelemetry: RendererTelemetry,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
    private val resolver: VastWrapperResolver =
        VastWrapperResolver(VastParser(), CloudXHttpClient.instance(context)),
    private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
    private val downloader: VastMediaDownloader = VastMediaDownloader(
        cache = mediaCache,
        httpClient = CloudXHttpClient.instance(context),
    ),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = ViewabilityTrackerCreator(vastWebView),
) : CloudXAdViewAdapter() {

    private val logger = CXLogger.forComponent("VastBidBanner")
    /**
     * All work runs in this scope, which is also given to the event tracker; destroy cancels its
     * children first and the scope itself only after teardown.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("VastBidBanner")
    private val eventTracker = VastEventTracker(CloudXHttpClient.instance(context), scope, rendererTelemetry)
    /**
     * Built from the scope above, so it must stay declared after it.
     */
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope)

    /**
     * Its qualified flow decides when the impression fires; the coordinator listener feeds it
     * playback progress and completion.
     */
    internal val impressionGate = VastViewableImpressionGate()

    /** Player config wins over the device default for the initial mute state. */
    private var muted: Boolean = playerConfig?.mutedByDefault ?: startMuted

    /**
     * The cache lease for the media file in use; destroy's last teardown step closes it on the IO
     * dispatcher.
     */
    internal var mediaLease: VastMediaLease? = null
    /**
     * Once set by destroy, it suppresses failure reports, visibility changes and playback errors.
     */
    internal var destroyed: Boolean = false
        private set

    /** True once playback completed or failed; the stall watchdog then stands down. */
    internal var playbackTerminal: Boolean = false
        private set

    /**
     * Set as soon as wrappers resolve, so a failure later in the pipeline can still fire the ad's
     * error URLs.
     */
    private var resolvedAd: VastResolvedAd? = null
    /**
     * The chosen media URL, sent along with error beacons.
     */
    private var assetUri: String? = null
    private var coordinator: VastPlaybackCoordinator? = null
    private var omidSession: OmidAdSession? = null
    private var container: VastInlineBannerContainer? = null
    /**
     * playbackStarted picks startVideo for the first visible moment and resumeVideo after that;
     * playbackVisible filters out repeated visibility values.
     */
    private var playbackStarted = false
    private var playbackVisible = false
    private var failureReported = false
    private var impressionJob: Job? = null
    /**
     * Stall watchdog for the current visible stretch; it is replaced each time the view becomes
     * visible and cancelled on hiding, completion or error.
     */
    private var watchdogJob: Job? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Counted in UTF-8 bytes, so a non-ASCII character such as 'é' counts as two.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            return
        }
        // Fails before any network work, because playback events reach the coordinator only
        // through the bridge.
        if (!vastWebView.isBridgeSupported()) {
            rendererTelemetry.track("renderer_load_failed", "bridge_unsupported")
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            return
        }
        scope.launch {
            // After 30 seconds withTimeoutOrNull cancels the work and yields null, which is
            // reported as a timeout rather than a failure.
            when (val result = withTimeoutOrNull(LOAD_TIMEOUT) { loadResult() }) {
                null -> {
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onAdError(CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError())
                }

                is CXResult.Failure -> {
                    // A failure with a VAST error code is tracked under the VAST domain and fires
                    // the ad's error URLs with that code; any other failure goes through the
                    // generic renderer-failure telemetry. Error URLs fire only if wrapper
                    // resolution got far enough to set resolvedAd.
                    val vastCode = result.error.toVastErrorCode()
                    if (vastCode == null) {
                        rendererTelemetry.emitRendererFailure(result.error, "renderer_load_failed", "initial_load_failure")
                    } else {
                        rendererTelemetry.track(
                            "renderer_load_failed",
                            "initial_load_failure",
                            VastFullscreenAd.VAST_ERROR_DOMAIN,
                            vastCode,
                        )
                        resolvedAd?.let { eventTracker.fireError(it.ad.errorUrls, vastCode, assetUri) }
                    }
                    listener.onAdError(result.error)
                }

                is CXResult.Success -> {
                    rendererTelemetry.track("renderer_creative_size_bytes", value = admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    // The container is built only on success, after resolvedAd is set, so the tap
                    // overlay can check for a click-through URL.
                    listener.onAdLoaded(buildContainer().view)
                    // Observers start after the view is handed over, so no impression or post-load
                    // error can come before onAdLoaded.
                    onLoaded()
                }
            }
        }
    }

    /** Resolve, select, download and lease the media, then load the video page around it. */
    internal suspend fun loadPipeline(): CXResult<Unit> {
        // Each stage returns its failure at once, and the later stages never run.
        val resolution = resolver.resolve(adm)
        val resolved = when (resolution) {
            is CXResult.Failure -> return resolution
            is CXResult.Success -> resolution.value
        }
        resolvedAd = resolved
        val metrics = context.resources.displayMetrics
        // Selection uses the physical screen size in pixels, not the banner's size; when no file
        // qualifies the pipeline fails with VAST code 403.
        val media = VastMediaFileSelector.select(
            mediaFiles = resolved.ad.linear.mediaFiles,
            screenWidthPx = metrics.widthPixels,
            screenHeightPx = metrics.heightPixels,
        ) ?: return vastFailure(403, "No media file with a usable URL.")
        assetUri = media.url

        val file = when (val download = downloader.download(media)) {
            is CXResult.Failure -> return download
            is CXResult.Success -> download.value
        }
        // NonCancellable lets the acquire finish on the IO dispatcher even if a timeout or destroy
        // arrives meanwhile, and mediaLease is set inside the block so destroy can close whatever
        // was acquired; a null lease fails with VAST code 405.
        val lease = withContext(NonCancellable + ThreadUtils.IODispatcher) {
            mediaCache.acquire(file).also { mediaLease = it }
        } ?: return vastFailure(405, "Downloaded VAST media is no longer available.")
        logger.d("Inline VAST media leased: ${lease.file.name}")

        // The coordinator starts with the current mute state and the linear's declared duration,
        // and its listener routes playback events back to this banner.
        val newCoordinator = VastPlaybackCoordinator(
            ad = resolved.ad,
            assetUri = media.url,
            muted = muted,
            eventTracker = eventTracker,
            telemetry = rendererTelemetry,
            cachedDuration = resolved.ad.linear.duration,
            listener = CoordinatorListener(),
        )
        coordinator = newCoordinator
        // If registration returns false, the pipeline fails with a bridge-unsupported error before
        // any page loads.
        if (!vastWebView.registerBridge(VastBridge(handler = newCoordinator, rendererTelemetry = rendererTelemetry))) {
            return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
        }
        // The page is given a URL made from the cached file, not the network media URL.
        val loadResult = vastWebView.loadVideoHtml(VastVideoHtml.build(context, VastWebView.mediaUrlFor(file), muted))
        // OMID is set up only when the page loaded and creative info was given; a null session
        // from the factory leaves the video without OMID but does not fail the load.
        if (loadResult is CXResult.Success && omidCreativeInfo != null) {
            omidSession = OmidSessionFactory.videoSession(
                vastWebView,
                resolved.ad.verifications,
                omidCreativeInfo,
                OmidManager.instance(context),
                rendererTelemetry,
            )?.also { session ->
                newCoordinator.setOmidSession(session)
                // A null offset marks the session not skippable, with 0 seconds; otherwise
                // milliseconds become fractional seconds, so 5,500 ms is reported as 5.5.
                val skipOffset = resolveRewardedSkipOffset(Duration.ZERO, resolved.ad.linear.skipOffset, newCoordinator.duration)
                session.markLoaded(
                    isSkippable = skipOffset != null,
                    skipOffsetSeconds = ((skipOffset?.inWholeMilliseconds ?: 0L) / 1000.0).toFloat(),
                )
            }
        }
        // The page load result is the pipeline's result; OMID setup never changes it.
        return loadResult
    }

    private fun buildContainer(): VastInlineBannerContainer {
        // Layers from bottom to top: the video, a full-size tap overlay and the mute control in
        // the bottom-right corner.
        val root = FrameLayout(context)
        vastWebView.visibility = View.VISIBLE
        root.addView(vastWebView, FrameLayout.LayoutParams(MATCH, MATCH))
        val tapOverlay = View(context).apply {
            setOnClickListener { openClickThrough() }
            // The overlay is visible, and so catches taps, only when the linear has a
            // click-through URL.
            visibility = if (resolvedAd?.ad?.linear?.clickThroughUrl != null) View.VISIBLE else View.GONE
        }
        root.addView(tapOverlay, FrameLayout.LayoutParams(MATCH, MATCH))
        val muteControl = MuteControlView(context).apply {
            muted = this@VastBidBanner.muted
            setOnClickListener { toggleMuted(this) }
        }
        // Starts at size 0; the layout listener sizes it once the root has dimensions.
        root.addView(muteControl, FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM or Gravity.END))
        // On every layout the control's size and margins are recomputed from the root's size and
        // density. They are reassigned only when the size or right margin changed, which keeps the
        // change from retriggering itself, and the assignment is posted to run after the current
        // layout pass.
        root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val layout = calculateMuteControlLayout(v.width, v.height, v.resources.displayMetrics.density)
            val params = muteControl.layoutParams as FrameLayout.LayoutParams
            if (params.width != layout.sizePx || params.rightMargin != layout.marginPx) {
                params.width = layout.sizePx
                params.height = layout.sizePx
                params.setMargins(layout.marginPx, layout.marginPx, layout.marginPx, layout.marginPx)
                muteControl.post { muteControl.layoutParams = params }
            }
        }
        // Registered as a friendly obstruction so OMID does not count the mute control as covering
        // the video; skipped when there is no session.
        omidSession?.addFriendlyObstruction(
            muteControl,
            com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose.VIDEO_CONTROLS,
            "SDK mute control",
        )
        return VastInlineBannerContainer(root, tapOverlay, muteControl).also { container = it }
    }

    private fun onLoaded() {
        // Exposure updates go to a collector that is given this banner; the collection ends when
        // destroy cancels the scope's children.
        scope.launch { ExposureVisibilityFlow(visibilityTracker.exposure).collect(VastBidBannerVisibilityCollector(this@VastBidBanner)) }
        // After the gate first qualifies, the coordinator's impression beacons and the OMID
        // impression go out before the telemetry and the listener call.
        impressionJob = scope.launch {
            impressionGate.qualified.first()
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            rendererTelemetry.track("renderer_render_success")
            listener.onAdImpression()
        }
        scope.launch {
            // Waits for the first value that postLoadErrorFlag accepts.
            vastWebView.hasUnrecoverableError.first(::postLoadErrorFlag)
            if (destroyed) return@launch
            // A post-load error cancels any pending impression, fires the display error beacon and
            // reports once through failAfterLoad.
            impressionJob?.cancel()
            val error = vastWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
            rendererTelemetry.emitRendererFailure(error, "renderer_render_failed", "post_load_failure")
            fireDisplayErrorBeacon()
            failAfterLoad("Inline VAST WebView failed after load.")
        }
    }

    /** Plays while at least half the view is visible, pauses otherwise. */
    internal fun updatePlaybackVisibility(visible: Boolean) {
        // Ignored after destroy or terminal playback, and when the value has not changed, so
        // repeated exposure updates do not restart the watchdog.
        if (destroyed || playbackTerminal || visible == playbackVisible) return
        playbackVisible = visible
        if (visible) {
            if (!playbackStarted) {
                playbackStarted = true
                vastWebView.startVideo()
            } else {
                vastWebView.resumeVideo()
            }
            // The watchdog budget is the remaining play time plus 30 seconds of slack: a 15-second
            // ad at position 6 seconds gets 9 + 30 = 39 seconds. A position past the duration
            // gives a remainder of zero, and without a coordinator only the slack applies.
            val remaining = coordinator?.let { (it.duration - it.position).coerceAtLeast(Duration.ZERO) } ?: Duration.ZERO
            // The previous watchdog is cancelled first, so only one runs at a time.
            watchdogJob?.cancel()
            watchdogJob = scope.launch { runPlaybackWatchdog(remaining + PLAYBACK_STALL_SLACK) }
        } else {
            // Hiding cancels the watchdog, so paused time never counts as a stall.
            watchdogJob?.cancel()
            vastWebView.pauseVideo()
        }
    }

    private fun toggleMuted(control: MuteControlView) {
        // The banner's flag, the control's label and the video are changed together so they stay
        // in step.
        muted = !muted
        control.muted = muted
        vastWebView.setVideoMuted(muted)
    }

    private fun openClickThrough() {
        // Does nothing without a click-through URL, which is also when the overlay is hidden.
        val url = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
        // Click telemetry, click-tracking beacons and onAdClicked follow only a successful open; a
        // failed open is recorded only as a denied navigation.
        externalLinkHandler.invoke(url)
            .onSuccess {
                rendererTelemetry.trackWebViewClick(url, null)
                coordinator?.fireClickTrackings()
                listener.onAdClicked()
            }
            .onFailure { rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed") }
    }

    internal fun fireDisplayErrorBeacon() {
        val ad = resolvedAd ?: return
        // Fires the resolved ad's error URLs with VAST code 405; does nothing if resolution never
        // succeeded.
        eventTracker.fireError(ad.ad.errorUrls, 405, assetUri)
    }

    /** Reports a failure after onAdLoaded, at most once. */
    internal fun failAfterLoad(message: String) {
        // Also dropped once destroy has started.
        if (failureReported || destroyed) return
        failureReported = true
        listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(message = message))
    }

    /**
     * Start, pause, resume and duration callbacks are ignored; progress and completion feed the
     * impression gate, and completion and errors end playback.
     */
    private inner class CoordinatorListener : VastPlaybackCoordinator.Listener {
        override fun onPlaybackStarted() = Unit
        override fun onPlaybackPaused() = Unit
        override fun onPlaybackResumed() = Unit

        override fun onPlaybackCompleted() {
            playbackTerminal = true
            watchdogJob?.cancel()
            // The gate gets the coordinator's duration, or zero when there is no coordinator.
            impressionGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
        }

        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
            impressionGate.onPlaybackProgress(position)
        }

        override fun onPlaybackError(code: Int?, message: String) {
            // Errors after destroy are dropped without telemetry.
            if (destroyed) return
            // Marking playback terminal stops later visibility changes from starting or resuming
            // the video.
            playbackTerminal = true
            watchdogJob?.cancel()
            rendererTelemetry.track(
                "renderer_render_failed",
                "post_load_failure",
                VastFullscreenAd.VAST_MEDIA_ERROR_DOMAIN,
                code,
            )
            failAfterLoad("Inline VAST playback failed: $message")
        }

        override fun onDurationKnown(duration: Duration) = Unit
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Called first, before any job in the scope is cancelled.
        coordinator?.reportUnfiredEvents()
        // Only the children are cancelled, so the scope stays active for the teardown coroutine
        // below.
        scope.coroutineContext.cancelChildren()
        // Teardown runs tracker, OMID session, WebView and finally the media lease on the IO
        // dispatcher; each finally lets the later steps run even if an earlier one throws, and the
        // scope is cancelled when the job completes.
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
                        withContext(ThreadUtils.IODispatcher) { closeMediaLease() }
                    }
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    private companion object {
        const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        /**
         * Limit on the loadResult call in load.
         */
        val LOAD_TIMEOUT: Duration = 30.seconds
        /**
         * Added to the remaining playback time when the stall watchdog is armed.
         */
        val PLAYBACK_STALL_SLACK: Duration = 30.seconds
    }
}
