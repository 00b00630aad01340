package io.cloudx.sdk

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import kotlin.jvm.JvmStatic

/**
 * Configuration for inline ad views.
 *
 *  - [AdaptiveType.INLINE] uses window-width inline sizing, capped at [inlineMaximumHeight];
 *  - [AdaptiveType.NONE] (default) keeps the fixed size ([CloudXAdSize]).
 *
 * @param adaptiveWidth Explicit content width in dp for adaptive loads, or null for the window
 *   width.
 * @param inlineMaximumHeight Height cap in dp for [AdaptiveType.INLINE], or null for the network
 *   default.
 */
@CXInternalTestingApi
public class CloudXAdViewConfiguration private constructor(
    public val adaptiveType: AdaptiveType,
    public val adaptiveWidth: Int?,
    public val inlineMaximumHeight: Int?,
) {

    public enum class AdaptiveType {
        /** Fixed size. Default. */
        NONE,

        /** Window-width inline sizing. */
        INLINE,
    }

    public companion object {
        /** A builder for [CloudXAdViewConfiguration]. */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    public class Builder {
        /**
         * NONE keeps the fixed CloudXAdSize, so adaptive sizing must be opted into.
         */
        private var type: AdaptiveType = AdaptiveType.NONE
        private var width: Int? = null
        /**
         * Used only for INLINE; under NONE it has no effect on the size.
         */
        private var maximumHeight: Int? = null

        /** Override the adaptive mode (default [AdaptiveType.NONE]). */
        public fun setAdaptiveType(type: AdaptiveType): Builder = apply { this.type = type }

        /**
         * Explicit content width in dp for adaptive loads (default: the window width).
         * A non-positive value falls back to the window width.
         */
        public fun setAdaptiveWidth(widthDp: Int): Builder = apply {
            // Only warns; the value is still dropped by the takeIf below, so nothing is thrown.
            if (widthDp <= 0) {
                CXLogger.w("CloudXAdViewConfiguration",
                    "Adaptive width must be positive; ignoring $widthDp and using the window width")
            }
            // A non-positive width is stored as null, so the window width applies rather than a
            // zero or negative size.
            width = widthDp.takeIf { it > 0 }
        }

        /**
         * Height cap in dp for [AdaptiveType.INLINE] (default: null — the network default
         * applies). A non-positive value falls back to the network default.
         */
        public fun setInlineMaximumHeight(heightDp: Int): Builder = apply {
            // Warns without throwing so a bad value from the host degrades to the default.
            if (heightDp <= 0) {
                CXLogger.w("CloudXAdViewConfiguration",
                    "Inline maximum height must be positive; ignoring $heightDp " +
                        "and using the network default")
            }
            // A non-positive cap is stored as null, leaving the network default in force; 0 never
            // means "no height".
            maximumHeight = heightDp.takeIf { it > 0 }
        }

        /**
         * Values are already validated by the setters, so build never fails; an unset builder
         * yields NONE with both dimensions null.
         */
        public fun build(): CloudXAdViewConfiguration = CloudXAdViewConfiguration(
            adaptiveType = type,
            adaptiveWidth = width,
            inlineMaximumHeight = maximumHeight,
        )
    }
}
