package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

import java.util.concurrent.atomic.AtomicInteger

/**
 * `JavascriptInterface` exposed to the creative as [NAME]. Page script calls
 * [onUnmuteDenied] when an inline video unmute is denied. The callback fires on a
 * WebView binder thread, so telemetry emission is dispatched to the main handler.
 * At most [MAX_UNMUTE_DENIED_PER_INSTANCE] events are reported per instance.
 */
class InlineVideoMuteBridge(
    rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val logger = CXLogger.forComponent("InlineVideoMuteBridge")

    @Volatile
    private var telemetry: RendererTelemetry? = rendererTelemetry

    private val unmuteDeniedCount = AtomicInteger(0)

    @JavascriptInterface
    fun onUnmuteDenied() {
        // The count keeps rising past the cap, so every later call returns here without reporting.
        if (unmuteDeniedCount.incrementAndGet() > MAX_UNMUTE_DENIED_PER_INSTANCE) return

        // The reference is captured before posting, so an event already posted still reports after
        // detach.
        val currentTelemetry = telemetry ?: return
        // Telemetry is tracked on the main handler rather than on the calling thread.
        mainHandler.post {
            currentTelemetry.track(
                "method_renderer_inline_video_unmute_denied",
                "inline_video_unmute_unauthorized",
            )
        }
    }

    fun detach() {
        // The volatile write is seen by later binder-thread calls, which then report nothing.
        telemetry = null
    }

    companion object {
        /**
         * Page script reaches this bridge under this name.
         */
        const val NAME: String = "clxInlineVideoMute"
        const val TAG: String = "InlineVideoMuteBridge"
        const val MAX_UNMUTE_DENIED_PER_INSTANCE: Int = 8
    }
}
