package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Logger shared by the renderer factories. */
internal val logger: CloudXLogger = CXLogger.forComponent("CloudXRenderer")

/** Close-button delay used when the bid's player config gives none. */
internal val DEFAULT_CLOSE_BUTTON_DELAY: Duration = 5.seconds

/** The configured close-button delay (negative counts as zero), or [DEFAULT_CLOSE_BUTTON_DELAY]. */
internal fun resolveCloseButtonDelay(closeDelay: Duration?): Duration =
    closeDelay?.coerceAtLeast(Duration.ZERO) ?: DEFAULT_CLOSE_BUTTON_DELAY
