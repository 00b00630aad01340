/*
 * Models renderer and WebView failures as a closed set of cases, each tied to one Category and
 * able to turn itself into a CloudXError. Every conversion builds its message from the renderer
 * name and always reports ADAPTER_INTERNAL_ERROR. Because that public code is the same for every
 * case, each conversion puts a RendererError.Exception holding the category, the message, any
 * cause and any numeric code in the error's cause. The extension functions read that carrier back
 * out for telemetry.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Structured renderer/WebView failure categories and their conversion to a [CloudXError].
 */
internal sealed interface RendererError {

    /**
     * Each case fixes its category as a constant, so code holding only a RendererError can branch
     * on the kind of failure without type checks.
     */
    val category: Category

    /**
     * Only LoadCallFailed carries a throwable; every other case sets this to null.
     */
    val cause: Throwable?

    fun toCloudXError(): CloudXError

    /** Internal carrier so a [RendererError] can surface as a CloudX error [cause]. */
    class Exception(
        val category: Category,
        message: String,
        cause: Throwable? = null,
        val errorCode: Int? = null,
    ) : RuntimeException(message, cause)

    /**
     * Has one value per case, with matching names. The reason mapping and the crash check in
     * emitRendererFailure both switch on these values.
     */
    enum class Category {
        LoadCallFailed,
        MainFrameLoadFailed,
        RenderProcessGone,
        DocumentStartScriptUnsupported,
        BridgeUnsupported,
        UnrecoverableWebViewError,
    }

    /**
     * The cause is required here, unlike in the other cases.
     */
    data class LoadCallFailed(
        private val rendererName: String,
        override val cause: Throwable,
    ) : RendererError {
        override val category: Category = Category.LoadCallFailed

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName failed to start loading creative HTML."
            // The original throwable becomes the carrier's cause, so the error-domain lookup
            // yields its class name; for the other cases that lookup returns null.
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message, cause),
            )
        }
    }

    data class MainFrameLoadFailed(
        private val rendererName: String,
        private val description: String,
        private val failingUrl: String,
        private val errorCode: Int? = null,
    ) : RendererError {
        override val category: Category = Category.MainFrameLoadFailed
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            // For example, rendererName "Banner" with description "timeout" gives "Banner
            // main-frame load failed: timeout (" followed by the failing URL and ")".
            val message = "$rendererName main-frame load failed: $description ($failingUrl)"
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message, errorCode = errorCode),
            )
        }
    }

    /**
     * emitRendererFailure reports this category under the crash metric instead of the caller's
     * metric name.
     */
    data class RenderProcessGone(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.RenderProcessGone
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName render process exited unexpectedly."
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class DocumentStartScriptUnsupported(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.DocumentStartScriptUnsupported
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView document-start script injection."
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class BridgeUnsupported(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.BridgeUnsupported
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView web-message listeners for playback events."
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class UnrecoverableWebViewError(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.UnrecoverableWebViewError
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName encountered an unrecoverable WebView error."
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                message = message,
                cause = Exception(category, message),
            )
        }
    }
}
