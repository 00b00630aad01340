@file:JvmName("RendererErrorKt")

package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError

// Extraction logic for renderer error metadata carried by RendererError.Exception.

internal fun RendererError.Category.toIosCanonicalReason(): String =
    when (this) {
        // DocumentStartScriptUnsupported and UnrecoverableWebViewError share this same generic
        // reason, so telemetry cannot tell them apart by reason alone.
        RendererError.Category.LoadCallFailed -> RendererFailureReason.RENDERING_FAILURE
        RendererError.Category.MainFrameLoadFailed -> RendererFailureReason.NETWORK_FAILURE
        RendererError.Category.RenderProcessGone -> RendererFailureReason.WEBCONTENT_TERMINATED
        RendererError.Category.DocumentStartScriptUnsupported -> RendererFailureReason.RENDERING_FAILURE
        RendererError.Category.BridgeUnsupported -> RendererFailureReason.BRIDGE_UNSUPPORTED
        RendererError.Category.UnrecoverableWebViewError -> RendererFailureReason.RENDERING_FAILURE
    }

/** Extract the canonical reason from a CloudXError that came from a renderer failure. */
internal fun CloudXError.toRendererReason(): String? =
    ((cause as? RendererError.Exception)?.category)?.toIosCanonicalReason()

/** Extract the underlying throwable's class name as the domain. */
internal fun CloudXError.toRendererErrorDomain(): String? =
    (cause as? RendererError.Exception)?.cause?.javaClass?.name

/** Extract the numeric renderer error code when available. */
internal fun CloudXError.toRendererErrorCode(): Int? =
    (cause as? RendererError.Exception)?.errorCode

/**
 * Emit a structured renderer failure, branching crash vs non-crash.
 *
 *  - Non-crash: reported under [nonCrashMetricName], with [nonCrashFallbackReason] used when no structured reason is available.
 *  - Crash: reported as `renderer_webview_crash`, falling back to [RendererFailureReason.WEBCONTENT_TERMINATED].
 */
internal fun RendererTelemetry.emitRendererFailure(
        error: CloudXError,
        nonCrashMetricName: String,
        nonCrashFallbackReason: String,
) {
    // A cause that is not RendererError.Exception gives null, which never equals
    // RenderProcessGone, so such errors take the non-crash path.
    val isCrash = (error.cause as? RendererError.Exception)?.category ==
            RendererError.Category.RenderProcessGone
    val metric = if (isCrash) "renderer_webview_crash" else nonCrashMetricName
    val fallback = if (isCrash) RendererFailureReason.WEBCONTENT_TERMINATED else nonCrashFallbackReason
    // Reason, domain and code are all read from the same carried Exception; a CloudXError without
    // one reports the fallback reason with null domain and code.
    track(metric, error.toRendererReason() ?: fallback, error.toRendererErrorDomain(), error.toRendererErrorCode())
}
