/*
 * Presents a VAST video fullscreen. onCreate takes the presentation from a shared slot, moves its
 * WebView into a black root and layers tap catchers and labelled controls above it, all hidden at
 * first. The controls are handed once to the presentation listener. A coroutine then applies every
 * UI state to their visibility and the countdown text for as long as the activity lives. Lifecycle
 * callbacks report first visibility, pause and resume the video and let Back act as close or skip.
 * The companion's show and dismissCurrent drive the same slot from outside.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.ActivityPresentationSlot
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fullscreen container for a VAST video: hosts the [VastWebView] plus native overlay controls
 * (close, countdown, skip, CTA, tap catchers) driven by [VastPresentation.uiState].
 * [show] starts it and suspends until it is gone.
 */
internal class VastAdActivity : Activity() {

    private val logger = CXLogger.forComponent("VastAdActivity")
    /**
     * Cancelled in onDestroy, which ends the UI-state collector.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("VastAdActivity")
    private var presentation: VastPresentation? = null
    private var root: FrameLayout? = null
    /**
     * Separates the first onResume, which reports visibility, from later ones, which resume the
     * video.
     */
    private var visibleReported = false
    /**
     * Kept so Back can check which of close or skip is visible at the moment.
     */
    private var closeView: View? = null
    private var skipView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the slot yields no presentation, the activity finishes at once without building any
        // UI.
        val presentation = slot.attach(this)
        if (presentation == null) {
            logger.w("No VAST presentation to show; finishing")
            finish()
            return
        }
        this.presentation = presentation
        // Only "portrait" and "landscape", in any letter case, lock the orientation, with sensor
        // rotation inside it; any other value or null leaves the default.
        when (presentation.orientation?.lowercase()) {
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        val listener = presentation.listener

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        this.root = root
        val webView = presentation.vastWebView
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.visibility = View.VISIBLE
        // FrameLayout stacks children in add order, so the tap catchers sit above the video and
        // the labels sit above the catchers and take taps first.
        root.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))

        // Both catchers cover the whole screen and start hidden; the UI state decides which one,
        // if either, receives taps.
        val videoTapCatcher = View(this).apply {
            visibility = View.GONE
            setOnClickListener { listener.onVideoClick() }
        }
        root.addView(videoTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))
        val endCardTapCatcher = View(this).apply {
            visibility = View.GONE
            setOnClickListener { listener.onEndCardClick() }
        }
        root.addView(endCardTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))

        // The countdown shows only while the UI state carries a seconds value, and is blank and
        // hidden otherwise.
        val countdown = label("").apply { visibility = View.GONE }
        root.addView(countdown, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.START).margins())
        val close = label("\u2715").apply {
            visibility = View.GONE
            contentDescription = "Close ad"
            setOnClickListener { listener.onClose() }
        }
        root.addView(close, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END).margins())
        val skip = label("Skip").apply {
            visibility = View.GONE
            setOnClickListener { listener.onSkip() }
        }
        root.addView(skip, FrameLayout.LayoutParams(WRAP, dp(40), Gravity.BOTTOM or Gravity.END).margins())
        // Without CTA text no CTA view is created, so cta stays null and the state's CTA flag is
        // ignored.
        val cta = presentation.ctaText?.let { text ->
            label(text).apply {
                visibility = View.GONE
                setOnClickListener { listener.onCtaClick() }
            }.also {
                root.addView(it, FrameLayout.LayoutParams(WRAP, dp(40), Gravity.BOTTOM or Gravity.START).margins())
            }
        }
        closeView = close
        skipView = skip
        setContentView(root)
        // The listener gets the controls only after setContentView, once every view is in the
        // root.
        listener.onControlsReady(
            VastOverlayControls(
                close = close,
                countdown = countdown,
                skip = skip,
                cta = cta,
                videoTapCatcher = videoTapCatcher,
                endCardTapCatcher = endCardTapCatcher,
            )
        )

        scope.launch {
            // Each state sets every control's visibility, so what is shown depends only on the
            // latest state; collection stops when the scope is cancelled.
            presentation.uiState.collect { state ->
                countdown.visibility = if (state.countdownSeconds != null) View.VISIBLE else View.GONE
                countdown.text = state.countdownSeconds?.toString().orEmpty()
                skip.visibility = state.skipAction.toVisibility()
                close.visibility = state.closeAction.toVisibility()
                cta?.visibility = state.ctaAction.toVisibility()
                videoTapCatcher.visibility = state.videoClickAction.toVisibility()
                endCardTapCatcher.visibility = state.endCardClickAction.toVisibility()
            }
        }
    }

    /**
     * Shared look for every overlay label: white 16sp centred text, 8dp side padding and a
     * half-transparent black background.
     */
    private fun label(text: String): TextView = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        gravity = Gravity.CENTER
        setPadding(dp(8), 0, dp(8), 0)
        setBackgroundColor(Color.argb(128, 0, 0, 0))
    }

    private fun FrameLayout.LayoutParams.margins(): FrameLayout.LayoutParams = apply {
        setMargins(dp(8), dp(8), dp(8), dp(8))
    }

    private fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

    override fun onResume() {
        super.onResume()
        val presentation = presentation ?: return
        if (!visibleReported) {
            visibleReported = true
            presentation.listener.onVisible()
        } else {
            presentation.vastWebView.resumeVideo()
        }
    }

    override fun onPause() {
        // The video is paused before super.onPause; it is resumed in onResume on every return
        // after the first.
        presentation?.vastWebView?.pauseVideo()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts like whichever of close / skip is currently offered, and is ignored otherwise.
        val listener = presentation?.listener ?: return
        when {
            // Close takes precedence when close and skip are both visible.
            closeView?.visibility == View.VISIBLE -> listener.onClose()
            skipView?.visibility == View.VISIBLE -> listener.onSkip()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the UI-state collector from touching views that are being
        // removed.
        scope.cancel()
        // The WebView belongs to the ad, which destroys it; only detach it here.
        presentation?.vastWebView?.let { root?.removeView(it) }
        // The slot is released with this activity and its presentation; clearing the reference
        // then makes onResume, onPause and Back do nothing.
        slot.detach(this, presentation)
        presentation = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels by the display density and truncates: at density 2.75, 40dp gives 110
     * px and 8dp gives 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

        // One slot shared by every instance: show passes the presentation to it and onCreate
        // attaches to take it.
        private val slot = ActivityPresentationSlot<VastPresentation>(VastAdActivity::class.java)

        /** Starts the container for [presentation] and suspends until it is closed. */
        suspend fun show(context: Context, presentation: VastPresentation) {
            slot.show(context, presentation)
        }

        /** Finishes the presented container; returns whether there was one. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()
    }
}
