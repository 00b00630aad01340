package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * MRAID interstitial / rewarded [FullscreenAd]. Owns load, show, impression, error, and
 * close orchestration. Every collaborator is injectable through the constructor, so the
 * wrapper can be built directly without a real Activity.
 */
internal class MraidFullscreenAd(
    private val context: Context,
    internal val adm: String,
    internal val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    private val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val isRewarded: Boolean,
    /** Test seam for the [MraidManager] and tracker collaborators. */
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            listener = mraidListener,
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry,
        )
    },
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = CreateViewabilityTracker(mraidWebView),
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(
            context: Context,
            webView: MraidWebView,
            closeButtonDelay: Duration,
            onVisible: (() -> Unit)?,
        ) {
            MraidAdActivity.show(
                context = context,
                presentation = MraidPresentation(
                    webView = webView,
                    onVisible = onVisible,
                    closeButtonDelay = closeButtonDelay,
                    isRewarded = isRewarded,
                    rendererTelemetry = rendererTelemetry,
                ),
            )
        }
    },
    /** Test seam for dismissing the fullscreen container; returns whether a container was dismissed. */
    private val dismissContainer: () -> Boolean = DismissCurrent(MraidAdActivity),
    /** Test seam for foreground-signal wiring. */
    internal val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    override fun getListener(): FullscreenAd.Listener = listener

    private enum class Phase {
        LOADING, // created; show() not yet called
        PRESENTING, // show() called; waiting for the container to become visible
        VISIBLE, // container is up; close button may arm
        ERRORED, // an unrecoverable error hit while the container was visible
    }

    private enum class PresentationTerminalEvent {
        DISMISSED,
        FAILED,
    }

    private val showCalled: Boolean get() = phase != Phase.LOADING
    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    // Dedicated immediate-dispatch main-thread scope for the lifetime of the ad.
    private val scope = ThreadUtils.createMainImmediateScope(tag = "MraidFullscreenAd")
    internal val advertisingIdProvider: AdvertisingIdProvider = advertisingIdProvider
    private val logger: CloudXLogger = CXLogger.forComponent("MraidFullscreenAd")

    // ── State ──────────────────────────────────────────────────────────────────
    @Volatile
    private var phase: Phase = Phase.LOADING

    @Volatile
    private var impressionFired = false

    @Volatile
    private var destroyed = false
    private var terminalReported = false
    private var rewardEligible = false
    private var impressionJob: Job? = null

    // ── Watchdog ───────────────────────────────────────────────────────────────
    private val watchdog = MraidFullscreenWatchdog(
        scope = scope,
        closeButtonDelay = closeButtonDelay,
        rendererTelemetry = rendererTelemetry,
    )

    // ── MRAID manager ──────────────────────────────────────────────────────────
    private val mraidManager: MraidManager

    // ── Viewability tracker ────────────────────────────────────────────────────
    private val visibilityTracker: ViewabilityTracker

    // ── FullscreenAd ───────────────────────────────────────────────────────────
    init {
        mraidManager = createMraidManager(MraidManagerListenerForActivity())

        visibilityTracker = createVisibilityTracker(scope)

        // Forward viewability and exposure changes into the MRAID state.
        visibilityTracker.isViewable
            .onEach { visible -> mraidManager.updateViewability(visible) }
            .launchIn(scope)

        visibilityTracker.exposure
            .onEach { exposure -> mraidManager.updateExposure(exposure) }
            .launchIn(scope)

        // Keeps the creative-readiness flow collected for the lifetime of the ad.
        mraidManager.isCreativeReady
            .onEach(MarkCreativeReady()::invoke)
            .launchIn(scope)

        // The ad starts in LOADING, so show() is accepted even before load() completes.
        phase = Phase.LOADING
    }

    /**
     * Stage 1: load the creative within [LOAD_TIMEOUT]; on success, starts watching
     * [MraidWebView.hasUnrecoverableError] for post-load failures.
     */
    override fun load() {
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        // Oversized markup is rejected before any WebView work, and the scope is left without load
        // collectors.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            listener.onLoadError()
            return
        }
        mraidWebView.clickthroughEvent
            .onEach { listener.onClick() }
            .launchIn(scope)
        watchdog.onLoadStarted()
        scope.launch {
            // The advertising id lookup and the creative load share one 10 second budget; null
            // means the budget ran out.
            val result = withTimeoutOrNull(LOAD_TIMEOUT, LoadResult(this@MraidFullscreenAd))
            when {
                result == null -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.track(
                        name = "renderer_load_failed",
                        reason = "loading_indicator_timeout",
                    )
                    listener.onLoadError()
                }

                result is CXResult.Success -> {
                    rendererTelemetry.track(
                        name = "renderer_creative_size_bytes",
                        value = admBytes.toLong(),
                    )
                    rendererTelemetry.track(name = "renderer_load_success")
                    listener.onLoad()
                    // Post-load errors are watched only after a successful load; failures before
                    // then are reported by the branches here.
                    observePostLoadError()
                }

                result is CXResult.Failure -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.emitRendererFailure(
                        error = result.error,
                        nonCrashMetricName = "renderer_load_failed",
                        nonCrashFallbackReason = "initial_load_failure",
                    )
                    listener.onLoadError()
                }
            }
        }
    }

    /**
     * Observes [MraidWebView.hasUnrecoverableError] for the lifetime of the ad. On the first
     * error, stops the watchdog, cancels impression tracking, reports the failure, and tears
     * down the container when one is up. Within [Phase.LOADING] no container exists, so the
     * failure is reported through the current phase instead of as [FullscreenAd.Listener.onHide].
     */
    private fun observePostLoadError(): Job = scope.launch {
        // Suspends until the first true value; later errors are never observed because this
        // coroutine then finishes.
        mraidWebView.hasUnrecoverableError.first { it }
        // destroy() may have raced with the error; a destroyed ad reports nothing further.
        if (destroyed) return@launch
        watchdog.destroy()
        // After this point a late impression must never fire.
        impressionJob?.cancel()
        val liveError = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        rendererTelemetry.emitRendererFailure(
            error = liveError,
            nonCrashMetricName = "renderer_render_failed",
            nonCrashFallbackReason = "post_load_failure",
        )
        when (phase) {
            Phase.VISIBLE -> {
                // Set before dismissing so handlePresentationTerminalEvent reports onHide rather
                // than a failure for this phase.
                phase = Phase.ERRORED
                // The container's own dismissal produces the terminal event through the presenter,
                // which sees phase ERRORED and delivers onHide; only when nothing was dismissed is
                // onHide delivered here.
                if (dismissContainer()) {
                    rendererTelemetry.track(name = "renderer_fullscreen_crash_close")
                } else {
                    deliverTerminalOnce { listener.onHide() }
                }
            }

            Phase.PRESENTING -> {
                // Failure is reported before dismissing, so the presenter's later terminal event
                // finds terminalReported set and stays silent.
                deliverTerminalOnce { deliverPhaseFailure() }
                dismissContainer()
            }

            Phase.LOADING -> {
                // onLoad() has already fired and no container exists yet: report the
                // failure for the current phase exactly once.
                deliverTerminalOnce { deliverPhaseFailure() }
            }

            Phase.ERRORED -> {}
        }
    }

    /**
     * Stage 2: start impression tracking and hand the ad to [presenter].
     * Impression tracking starts only after show() is called.
     *
     * When the container becomes visible, [onAdVisible] delivers
     * [FullscreenAd.Listener.onShow] and starts the close-button countdown. When the
     * presentation ends, the terminal callback is delivered exactly once.
     */
    override fun show() {
        // show() is honoured once and only from LOADING; later calls are ignored.
        if (phase != Phase.LOADING) return
        phase = Phase.PRESENTING
        watchdog.onShowCalled()

        // (a) Arm impression tracking: fires on the first qualified impression.
        impressionJob = scope.launch {
            // Suspends until the tracker emits its first qualified impression; cancellation on
            // close or error prevents a late fire.
            visibilityTracker.qualifiedImpression.first()
            impressionFired = true
            mraidWebView.fireOmidImpression()
            watchdog.onImpression()
            listener.onImpression()
        }

        // (b) Present the container and handle its terminal event.
        scope.launch {
            val terminalEvent = try {
                presenter.present(
                    context = context,
                    webView = mraidWebView,
                    closeButtonDelay = closeButtonDelay,
                    onVisible = OnAdVisibleEvent(this@MraidFullscreenAd),
                )
                PresentationTerminalEvent.DISMISSED
            } catch (e: CancellationException) {
                // Destroy-time scope cancellation is expected teardown, not a render
                // failure. Preserve structured-concurrency propagation — do NOT absorb
                // cancellation as FAILED and do NOT emit analytics for internal scope cleanup.
                impressionJob?.cancel()
                // Rethrown so cancellation propagates; the terminal handling below is skipped on
                // teardown.
                throw e
            } catch (_: Throwable) {
                // Real presentation failure (e.g. Activity launch threw); delivery happens
                // in handlePresentationTerminalEvent below.
                PresentationTerminalEvent.FAILED
            }
            // Handle the outcome outside the catch; cancellation is propagated immediately above.
            impressionJob?.cancel()
            watchdog.onPresentationEnded()
            handlePresentationTerminalEvent(terminalEvent)
        }
    }

    /**
     * Invoked through the presenter's onVisible callback once the container is visible.
     * Delivers [FullscreenAd.Listener.onShow] and counts [closeButtonDelay] down while the
     * presentation is in the foreground before making the reward / close eligible.
     */
    internal fun onAdVisible() {
        // Visibility after a terminal report, after destroy, or a repeated call is ignored, so
        // onShow fires at most once.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        watchdog.onAdVisible(impressionFired = impressionFired)
        rendererTelemetry.track(name = "renderer_render_success")
        listener.onShow()
        // listener.onShow() may destroy the ad synchronously; no countdown is started in that
        // case.
        if (destroyed) return
        if (closeButtonDelay.isPositive()) {
            scope.launch {
                var remainingCountdown = closeButtonDelay
                while (remainingCountdown.isPositive()) {
                    // The countdown only runs while the presentation is in the foreground, so time
                    // spent in the background never counts toward the delay.
                    foregroundSignal.first { it }
                    val segmentClock = timeSource.markNow()
                    // A foreground stretch that outlasts the remaining time counts as completing
                    // the countdown; the timeout yields null, which maps to true. Example: 5s
                    // delay, backgrounded after 2s, leaves 3s to serve once foreground returns.
                    val stayedForeground = withTimeoutOrNull(remainingCountdown) {
                        StayedForeground(this@MraidFullscreenAd).invoke(this)
                    } ?: true
                    if (stayedForeground) {
                        break
                    }
                    // Only the foreground time actually spent in this segment is subtracted, so
                    // the loop ends once the total foreground time reaches closeButtonDelay.
                    remainingCountdown -= segmentClock.elapsedNow()
                }
                markRewardEligible()
            }
        } else {
            markRewardEligible()
        }
    }

    private fun markRewardEligible() {
        // Eligibility must not be granted after a terminal callback, or onComplete could follow
        // onHide.
        if (destroyed || terminalReported) return
        rewardEligible = true
        // Only rewarded ads gate the close button; non-rewarded ads need no signal here.
        if (isRewarded) MraidAdActivity.markCloseAllowed()
    }

    private fun handlePresentationTerminalEvent(terminalEvent: PresentationTerminalEvent) {
        if (destroyed) return
        deliverTerminalOnce {
            when {
                phase == Phase.ERRORED -> {
                    listener.onHide()
                }

                // onComplete is delivered only for a normal dismissal after the container became
                // visible and the countdown finished.
                terminalEvent == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE -> {
                    if (rewardEligible) {
                        listener.onComplete()
                    } else if (isRewarded) {
                        rendererTelemetry.track(name = "fullscreen_reward_forfeit")
                    }
                    listener.onHide()
                }

                else -> {
                    reportPresentationFailure()
                }
            }
        }
    }

    private fun reportPresentationFailure() {
        rendererTelemetry.track(
            name = "renderer_render_failed",
            reason = "presentation_failure",
        )
        deliverPhaseFailure()
    }

    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
            // Once the container has been visible, every failure is reported as a hide, never as a
            // load or show error.
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
        }
    }

    // Guards all terminal callbacks so that exactly one of onLoadError, onShowError or onHide
    // reaches the listener per ad.
    private inline fun deliverTerminalOnce(block: () -> Unit) {
        if (terminalReported) return
        // Set before running the block so that a re-entrant terminal path from inside the listener
        // is suppressed.
        terminalReported = true
        block()
    }

    /**
     * Idempotent destruction: stops the watchdog, cancels running coroutines, then runs the
     * [ViewabilityTracker], [MraidManager], and [MraidWebView] teardowns on [scope] and
     * cancels the scope once that work completes. Running the teardown on [scope] keeps it
     * on the main thread even when destroy() is called from another thread.
     */
    @Synchronized
    override fun destroy() {
        // @Synchronized plus this flag makes repeated or concurrent destroy() calls a no-op.
        if (destroyed) return
        destroyed = true
        // The WebView was shown but the impression never fired before close; analytics only.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track(name = "renderer_close_before_impression")
        }
        watchdog.destroy()
        // Cancels running collectors and jobs first, so no listener callback races with the
        // teardown below.
        scope.coroutineContext.cancelChildren()
        // The try/finally chain runs every teardown step even if an earlier one throws.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion {
            // The scope is cancelled only after teardown finishes, so the teardown coroutine
            // itself is not cut short.
            scope.cancel()
        }
    }

    // ── MRAID manager listener ─────────────────────────────────────────────────

    private inner class MraidManagerListenerForActivity : MraidManagerListener {
        override fun onMraidReady() {
            watchdog.onMraidReady(showCalled = showCalled)
        }

        // Treat every ad-initiated open as a FullscreenAd click.
        override fun onMraidOpenUrl(url: String) {
            listener.onClick()
        }

        override fun onMraidClose() {
            // Rewarded ads ignore mraid.close() until the reward is eligible.
            if (isRewarded && !rewardEligible) {
                logger.d("MRAID close gated -- reward not yet eligible")
                return
            }
            dismissContainer()
        }

        override fun onMraidOrientationProperties(
            allowOrientationChange: Boolean,
            forceOrientation: String,
        ) {
            MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {
            // Intentionally ignored.
        }
    }

    private companion object {
        val LOAD_TIMEOUT: Duration = 10.toDuration(DurationUnit.SECONDS)
    }
}
