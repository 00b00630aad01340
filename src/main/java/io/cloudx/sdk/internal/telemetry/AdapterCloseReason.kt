package io.cloudx.sdk.internal.telemetry

/**
 * Reason values reported when an adapter closes.
 */
internal object AdapterCloseReason {
    /**
     * These strings are used as reported values, so changing one changes what is reported.
     */
    const val USER_DISMISS = "user_dismiss"
    const val SHOW_FAILURE = "show_failure"
    const val PUBLISHER_DESTROY = "publisher_destroy"
}
