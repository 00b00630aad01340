package io.cloudx.sdk.internal.renderer

/**
 * Upper bound on the ADM size a renderer accepts.
 */
const val MAX_ADM_SIZE_BYTES = 8 * 1024 * 1024

/**
 * Rejects an [admBytes]-length ADM that is empty or larger than [MAX_ADM_SIZE_BYTES].
 *
 * @return true if the caller must abort its load (a failure telemetry event
 *   is already emitted); false if [admBytes] is safe to proceed with.
 */
internal fun RendererTelemetry.trackAdmSizeRejection(admBytes: Int): Boolean = when {
    // Zero is checked first, so an empty ADM is reported as "empty_adm" and never reaches the size
    // check.
    admBytes == 0 -> {
        track("renderer_load_failed", reason = "empty_adm")
        true
    }
    // Exactly MAX_ADM_SIZE_BYTES (8 * 1024 * 1024 = 8388608) still passes; only larger sizes fail.
    admBytes > MAX_ADM_SIZE_BYTES -> {
        track("renderer_load_failed", reason = "size_limit_exceeded")
        true
    }
    else -> false
}
