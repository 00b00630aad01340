/*
 * Holds the string constants reported as the reason in renderer telemetry. The category mapping
 * uses four of them. These strings go out as they are, so renaming a value changes the reported
 * data. The first two are PascalCase and the rest are snake_case.
 */
package io.cloudx.sdk.internal.renderer

// Canonical renderer failure reason constants used by renderer telemetry.

object RendererFailureReason {
        // Core rendering errors, derived from Category.
        const val RENDERING_FAILURE = "RenderingFailure"

        const val NETWORK_FAILURE = "NetworkFailure"

        const val INITIAL_LOAD_FAILURE = "initial_load_failure"

        const val POST_LOAD_FAILURE = "post_load_failure"

        /**
         * emitRendererFailure also uses this as the fallback reason for crashes.
         */
        const val WEBCONTENT_TERMINATED = "webcontent_terminated"

        const val EMPTY_ADM = "empty_adm"

        const val SIZE_LIMIT_EXCEEDED = "size_limit_exceeded"

        const val LOADING_INDICATOR_TIMEOUT = "loading_indicator_timeout"

        const val PRESENTATION_FAILURE = "presentation_failure"

        // External navigation open failure reasons.
        const val DISALLOWED_SCHEME = "disallowed_scheme"

        const val USER_ACTIVATION_REQUIRED = "user_activation_required"

        const val EXTERNAL_OPEN_FAILED = "external_open_failed"

        const val LEGACY_CALLBACK = "legacy_callback"

        const val INLINE_VIDEO_UNMUTE_UNAUTHORIZED = "inline_video_unmute_unauthorized"

        const val BRIDGE_UNSUPPORTED = "bridge_unsupported"
}
