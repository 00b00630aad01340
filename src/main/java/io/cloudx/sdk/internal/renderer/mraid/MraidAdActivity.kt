/*
 * Shows an MRAID interstitial or rewarded ad in its own activity. A static
 * ActivityPresentationSlot passes the MraidPresentation from the suspending show to onCreate.
 * onCreate moves the presentation's WebView into a black layout with a loading overlay and a
 * hidden close button. Close permission, orientation properties, creative readiness and foreground
 * state live in companion state flows, which each show resets. onDestroy detaches the WebView
 * without destroying it and completes the waiting show.
 */
package io.cloudx.sdk.internal.renderer.mraid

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
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Fullscreen container for an MRAID interstitial / rewarded creative.
 *
 * [show] hands the [MraidPresentation] over, starts this activity and suspends until it is gone.
 * The WebView sits under a [LoadingOverlay] until the creative is ready; the close button appears
 * after the presentation's close delay (rewarded: once [markCloseAllowed] is called).
 */
internal class MraidAdActivity : Activity() {

    private val logger = CXLogger.forComponent("MraidAdActivity")
    /**
     * Cancelled in onDestroy, so the overlay, orientation and close-button jobs never outlive the
     * activity.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("MraidAdActivity")
    private var presentation: MraidPresentation? = null
    private var root: FrameLayout? = null
    private var closeButton: View? = null
    /**
     * Makes onVisible fire once per activity rather than on every resume.
     */
    private var visibleReported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // attach clears the pending presentation, so any onCreate after the first one for a show
        // gets null and finishes.
        val presentation = slot.attach(this)
        if (presentation == null) {
            logger.w("No MRAID presentation to show; finishing")
            finish()
            return
        }
        this.presentation = presentation

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        this.root = root
        // A view cannot have two parents, so the WebView is removed from any earlier parent before
        // it is added here.
        val webView = presentation.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.visibility = View.VISIBLE
        root.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))

        // Added after the WebView, so the FrameLayout draws it on top.
        val loadingOverlay = LoadingOverlay(this)
        root.addView(loadingOverlay, FrameLayout.LayoutParams(MATCH, MATCH))

        val closeButton = createCloseButton()
        this.closeButton = closeButton
        // A 48 dp square at the top end, added last so it sits above both the WebView and the
        // overlay.
        root.addView(closeButton, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END))
        setContentView(root)
        // Registered with OMID as a friendly obstruction, so the button over the ad is not counted
        // against viewability.
        webView.addOmidFriendlyObstruction(closeButton)

        scope.launch { removeLoadingOverlayWhenReady(webView, root, loadingOverlay) }
        scope.launch {
            // Each orientation update is passed to a collector built around this activity.
            orientationProperties.collect(MraidAdActivityOrientationCollector(this@MraidAdActivity))
        }
        scope.launch {
            // A rewarded ad waits for the closeAllowed flag; any other ad waits the presentation's
            // closeButtonDelay.
            if (presentation.isRewarded) {
                closeAllowed.first { booleanPassThroughOnCreate(it) }
            } else {
                delay(presentation.closeButtonDelay)
            }
            // If the activity is destroyed first, this job is cancelled and the button stays
            // hidden.
            closeButton.visibility = View.VISIBLE
        }
    }

    private fun createCloseButton(): View = TextView(this).apply {
        text = "\u2715"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        gravity = Gravity.CENTER
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        contentDescription = "Close ad"
        visibility = View.GONE
        // Finishing leads to onDestroy, which completes the waiting show.
        setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The resumed state feeds presentationForeground for other renderer code.
        _presentationForeground.value = true
        if (!visibleReported && presentation != null) {
            visibleReported = true
            presentation?.onVisible?.invoke()
        }
    }

    override fun onPause() {
        _presentationForeground.value = false
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts like the close button, and only once it is shown.
        if (closeButton?.visibility == View.VISIBLE) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /** Applies MRAID orientation properties: a forced orientation wins, else lock or free. */
    fun applyOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        // Any other forceOrientation value, such as "none", defers to allowOrientationChange: free
        // rotation when true, locked to the current orientation when false.
        requestedOrientation = when (forceOrientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> if (allowOrientationChange) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // The WebView belongs to the ad, which destroys it; only detach it here.
        presentation?.webView?.let { root?.removeView(it) }
        _presentationForeground.value = false
        // Completes the show only when presentation is the one the slot handed out; a null
        // presentation completes nothing.
        slot.detach(this, presentation)
        presentation = null
        super.onDestroy()
    }

    /**
     * For example, 48 dp at density 2.75 gives 132 px, with any fraction dropped.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT

        // Held in the companion, so show, attach and dismissCurrent all go through one slot shared
        // by every instance.
        private val slot = ActivityPresentationSlot<MraidPresentation>(MraidAdActivity::class.java)

        private val _presentationForeground = MutableStateFlow(false)

        /** True while the presented container is resumed. */
        val presentationForeground: StateFlow<Boolean> = _presentationForeground.asStateFlow()

        // Shared by every instance like all companion state, which is why show resets these flows
        // before starting a new container.
        private val closeAllowed = MutableStateFlow(false)
        // Null until setOrientationProperties is called; holds allowOrientationChange paired with
        // forceOrientation.
        private val orientationProperties = MutableStateFlow<Pair<Boolean, String>?>(null)
        private val _creativeReady = MutableStateFlow(false)

        /** True once the presented creative reported ready. */
        val creativeReady: Flow<Boolean> = _creativeReady.asStateFlow()

        /**
         * Starts the container for [presentation] and suspends until it is closed. Throws when
         * the activity cannot be started.
         */
        suspend fun show(context: Context, presentation: MraidPresentation) {
            // Because these flows are reset here, a markCloseAllowed or markCreativeReady call
            // made before show is lost.
            closeAllowed.value = false
            orientationProperties.value = null
            _creativeReady.value = false
            slot.show(context, presentation)
        }

        /** Finishes the presented container; returns whether there was one. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()

        /** Lets the rewarded container show its close button. */
        fun markCloseAllowed() {
            closeAllowed.value = true
        }

        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            orientationProperties.value = allowOrientationChange to forceOrientation
        }

        fun markCreativeReady() {
            _creativeReady.value = true
        }
    }
}
