package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Renderer-aware concrete [CloudXNativeAd]. Wraps a [NativeAdmAssets] instance
 * and exposes its readonly metadata plus the interaction lifecycle.
 *
 * Lifecycle:
 *  - A [ViewabilityTracker] is created in [prepareForInteraction] and torn
 *    down by [destroy].
 *  - [prepareForInteraction] installs click listeners on the given clickable
 *    views and starts viewability tracking on the container.
 *  - [destroy] tears everything down so a leaked container can't keep firing
 *    impressions / clicks.
 *
 * Impression fires at most once per instance, after the tracker reports a
 * qualified impression. A click forwards the parsed `link.url` to
 * [externalLinkHandler] when [RendererClickUrlPolicy] allows it, and always
 * notifies [onClicked].
 *
 * Media: the main image URL, when allowed, is shown in a view built by
 * `createMediaView` and exposed as [mediaView].
 */
internal class CloudXRendererNativeAd(
    context: Context,
    private val assets: NativeAdmAssets,
    private val externalLinkHandler: ExternalLinkHandler,
    private val onImpression: () -> Unit,
    private val onClicked: () -> Unit,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
    // Skips building the media view entirely.
    skipMedia: Boolean = false,
    // Test seam: lets unit tests swap the media view factory. Default builds
    // the production [NativeMediaWebView].
    @VisibleForTesting
    createMediaView: (Context, String) -> View = { ctx, url -> NativeMediaWebView(ctx, url) },
    // Test seam: substitute the viewability tracker in click / impression tests.
    @VisibleForTesting
    private val createViewabilityTracker: (View, CoroutineScope) -> ViewabilityTracker =
        { container, scope -> io.cloudx.sdk.internal.common.createViewabilityTracker(container, scope) },
) : CloudXNativeAd {

    // ---- Metadata fields populated from [assets] at construction ----
    override val title: String? = assets.title
    override val body: String? = assets.body
    override val advertiser: String? = assets.advertiser
    override val callToAction: String? = assets.callToAction
    override val starRating: Double? = assets.starRating

    // A blank icon URL yields no icon instead of an image with an empty Uri.
    override val icon: CloudXNativeAdImage? = assets.iconUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { url ->
            CloudXNativeAdImage(
                uri = Uri.parse(url),
            )
        }

    // Never populated by this renderer; the main image is shown through [mediaView].
    override var mainImage: CloudXNativeAdImage? = null
        private set

    // This renderer provides no video, aspect ratio, expiry or AdChoices data.
    override val mediaContentAspectRatio: Float = 0f

    override val isVideoContent: Boolean = false

    override val isExpired: Boolean = false

    override val optionsView: View? = null

    /**
     * Publisher-visible media view. `null` when media is skipped, the main
     * image URL is missing, or its scheme is not allowed.
     */
    override val mediaView: View? get() = installedMediaView

    /**
     * Main-thread scope for the impression subscription; cancelled by [destroy].
     */
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CloudXRendererNativeAd")

    /** Once-per-instance impression guard. */
    @Volatile private var impressionFired: Boolean = false

    /** Viewability tracker - created in [prepareForInteraction]. */
    private var viewabilityTracker: ViewabilityTracker? = null

    /** Cancellable job for the tracker's "first qualifying event" subscription. */
    private var impressionJob: Job? = null

    /** Stable click listener shared across every clickable view we install. */
    private var clickListener: View.OnClickListener? = null

    /**
     * Container last bound by [prepareForInteraction], held weakly so the ad
     * doesn't keep a discarded container alive. Used by [destroy] /
     * [releaseContainerBinding] to null the back-pointer
     * ([CloudXNativeAdView.renderedNativeAd]).
     */
    private var boundContainer: WeakReference<CloudXNativeAdView>? = null

    /**
     * Clickable views we installed `clickListener` on at the most recent
     * [prepareForInteraction], held weakly. Captured at bind time so the
     * listeners can be cleared even if the publisher has since restructured
     * their container.
     */
    private var installedClickableViews: List<WeakReference<View>> = emptyList()

    // ---- Media view ----
    /**
     * Owned media view wrapping the main image. Created in `init`, destroyed
     * in [destroy].
     */
    private var installedMediaView: View? = null

    init {
        if (!skipMedia) {
            // A blank URL is treated as absent, so no media view is built and nothing is logged.
            val rawMainImageUrl = assets.mainImageUrl?.takeIf { it.isNotBlank() }
            if (rawMainImageUrl != null) {
                // toImageUrl returns null for schemes the policy rejects; only then is the
                // rejection logged and tracked.
                val mainImageUrl = RendererClickUrlPolicy.toImageUrl(rawMainImageUrl)
                if (mainImageUrl == null) {
                    logger.w(
                        "Native ad main image URL (${rawMainImageUrl.toLogUrlSummary()}) is not an allowed scheme " +
                        "— not rendering media view",
                    )
                    rendererTelemetry.track("renderer_native_image_rejected", "disallowed_scheme")
                } else {
                    // Built once per instance; mediaView returns this same view on every read
                    // until destroy clears it.
                    installedMediaView = createMediaView(context, mainImageUrl)
                }
            }
        }
    }

    /**
     * Wires click listeners onto the publisher's clickable views, starts
     * viewability tracking on [container], and fires [onImpression] once the
     * tracker reports a qualified impression.
     *
     * The click listener is created once and reused. Until the impression has
     * fired, every call tears down the prior tracker so the container starts
     * measuring viewability from scratch. Binding a different container first
     * releases the previous one. `onImpression` fires at most once per
     * instance.
     *
     * Returns:
     *  - `true` when binding completed.
     *  - `false` when binding was rejected because the ad was destroyed.
     */
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // The scope is only cancelled by destroy, so an inactive scope means this instance is
        // dead.
        if (!scope.isActive) {
            // Destroyed instance - a late bind would re-install a tracker and
            // click listeners that nothing tears down, so log + ignore.
            logger.w("prepareForInteraction called after destroy — ignoring")
            return false
        }
        // Release the previously bound container if the publisher swapped
        // containers between bind calls. Must run BEFORE
        // `installedClickableViews` is repointed so the prior container's
        // listeners are cleared against the OLD list.
        val newContainer = container as? CloudXNativeAdView
        val priorContainer = boundContainer?.get()
        // The same container bound twice is not released, so its back-pointer and listeners
        // survive a repeat bind; a plain ViewGroup yields null here and is never released.
        if (priorContainer != null && priorContainer !== newContainer) {
            releaseContainerBinding(priorContainer)
        }
        // A container that is not a CloudXNativeAdView stores null, so destroy cannot clear its
        // listeners through releaseContainerBinding.
        boundContainer = newContainer?.let { WeakReference(it) }
        // Capture the publisher's clickable list so their listeners can be
        // cleared even if the container has been mutated.
        installedClickableViews = clickableViews.map { WeakReference(it) }

        val listener = ensureClickListener()
        // Listeners go on the views as passed now, even if the container is not an SDK container.
        for (view in clickableViews) {
            view.setOnClickListener(listener)
        }

        // Once the impression has fired, rebinding only refreshes click listeners; no new tracker
        // is created, so viewability is never measured again for this instance.
        if (impressionFired) return true

        // Tear down any prior tracker so a fresh subscription doesn't inherit
        // stale state. Cancel the old impression subscription BEFORE
        // releasing the tracker so its coroutine can't resume and flip
        // `impressionFired`.
        destroyViewabilityTracker()
        // The tracker is created on the container passed now, so a new bind before the impression
        // restarts measurement from scratch.
        val tracker = createViewabilityTracker(container, scope)
        viewabilityTracker = tracker
        impressionJob = scope.launch {
            // Wait for the first qualifying viewability event, fire impression
            // once, then exit.
            tracker.qualifiedImpression.first()
            // The subscription can outlive an earlier bind's cancellation window, so the flag is
            // rechecked after the suspension rather than trusting the check made before launch.
            if (impressionFired) return@launch
            // Suppress the impression if the container has been bound to a
            // different ad since this collector was launched.
            if (!isStillBoundTo(container)) {
                logger.d("Skipping impression — container no longer bound to this ad")
                return@launch
            }
            // The flag is set before the callback so a reentrant bind from inside onImpression
            // sees the impression as fired and skips recreating the tracker.
            impressionFired = true
            onImpression()
        }
        return true
    }

    /**
     * Returns `true` when [container] is still bound to this ad. SDK-managed
     * containers (`CloudXNativeAdView`) are checked against their tagged ad
     * via `renderedNativeAd`; any other container shape resolves to `true`.
     */
    private fun isStillBoundTo(container: ViewGroup): Boolean {
        // Plain containers carry no back-pointer to compare, so the impression is never suppressed
        // for them.
        val cloudxContainer = container as? CloudXNativeAdView ?: return true
        return cloudxContainer.renderedNativeAd === this
    }

    /**
     * Returns a stable `OnClickListener` shared across every clickable view
     * we install. Reusing the same listener across re-installs keeps the
     * wiring idempotent.
     */
    private fun ensureClickListener(): View.OnClickListener {
        // Returns the existing listener so repeated binds install the same instance on every view.
        clickListener?.let { return it }
        val listener = View.OnClickListener { handleClick() }
        clickListener = listener
        return listener
    }

    private fun handleClick() {
        // Views can keep this listener after destroy if release was skipped by the identity guard;
        // this check makes such late clicks do nothing.
        if (!scope.isActive) return
        val rawClickUrl = assets.linkUrl
        // Only a URL accepted by the policy is opened; a rejected or absent one still reaches
        // onClicked below.
        val clickUrl = rawClickUrl?.let { RendererClickUrlPolicy.toExternalUrl(it) }

        // No navigation when `link.url` is missing or has a non-allow-listed
        // scheme; the publisher callback still fires below.
        if (clickUrl == null) {
            if (rawClickUrl.isNullOrBlank()) {
                logger.w("Native ad clicked but link.url is missing — not navigating")
            } else {
                logger.w("Native ad clicked but link.url (${rawClickUrl.toLogUrlSummary()}) is not an allowed scheme — not navigating")
            }
        } else {
            // A failure to open the link is only logged, and onClicked still runs after it.
            externalLinkHandler(clickUrl).onFailure {
                logger.e("Failed to open native ad click URL (${clickUrl.toLogUrlSummary()})", it)
            }
        }
        // Runs for every click on a live ad, whether or not navigation happened.
        onClicked()
    }

    /**
     * Tears down click listeners on the captured clickable views AND the owned
     * media view, stops impression tracking, cancels all coroutines. Once
     * `destroy()` has been called, this ad object is dead:
     * [prepareForInteraction] returns without re-installing listeners /
     * recreating the tracker.
     */
    fun destroy() {
        // Cancelled first so no impression coroutine can resume while the rest of the teardown
        // runs.
        scope.cancel()
        destroyViewabilityTracker()
        // Remove the owned media view from its parent first so a retained
        // container doesn't keep showing it; then tear down WebView-backed
        // implementations.
        installedMediaView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            // A WebView must be destroyed explicitly to release its resources; other view types
            // only need detaching.
            if (view is WebView) view.destroy()
        }
        installedMediaView = null
        // Runs after the media view is nulled, so the container's media slot is hidden as part of
        // the release.
        releaseContainerBinding(boundContainer?.get())
        boundContainer = null
        installedClickableViews = emptyList()
        // Dropping the listener lets a later bind, if any got past the scope check, build a fresh
        // one instead of reusing it.
        clickListener = null
    }

    private fun destroyViewabilityTracker() {
        // Cancelling the job before destroying the tracker keeps a pending first() from completing
        // on a torn-down tracker.
        impressionJob?.cancel()
        impressionJob = null
        viewabilityTracker?.destroy()
        viewabilityTracker = null
    }

    /**
     * Reverses [prepareForInteraction]'s side effects on a bound container:
     * removes OUR click listeners from the captured clickable views and nulls
     * the container's [CloudXNativeAdView.renderedNativeAd] back-pointer.
     *
     * Identity-guarded: if the container is now bound to a different ad, it
     * is left untouched.
     *
     * Takes [container] explicitly so [prepareForInteraction]'s swap path can
     * hand it the PREVIOUSLY bound container. `null` is a no-op.
     */
    private fun releaseContainerBinding(container: CloudXNativeAdView?) {
        if (container == null) return
        // Identity guard — another ad owns the container now; we must not
        // clear its listeners or its `renderedNativeAd` pointer.
        if (container.renderedNativeAd !== this) return
        // Clears listeners against the list captured at the earlier bind, which is why the swap
        // path must run before installedClickableViews is replaced.
        for (view in installedClickableViews) {
            view.get()?.setOnClickListener(null)
        }
        container.renderedNativeAd = null
        // Hide the container's media slot unless it still holds our media
        // view; `destroy()` is authoritative for media view teardown.
        container.mediaContentViewGroup?.let { mediaSlot ->
            if (installedMediaView === null || installedMediaView?.parent !== mediaSlot) {
                mediaSlot.visibility = View.GONE
            }
        }
    }
}
