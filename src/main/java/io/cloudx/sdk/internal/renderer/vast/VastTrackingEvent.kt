package io.cloudx.sdk.internal.renderer.vast

/** VAST `<TrackingEvents>` event names, keyed by their XML `event` attribute. */
internal enum class VastTrackingEvent(val xmlName: String) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE_LINEAR("closeLinear"),
    PAUSE("pause"),
    RESUME("resume"),

    /** The user's skip action. */
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),

    /** The creative being rendered. */
    CREATIVE_VIEW("creativeView")
    ;

    companion object {
        private val byXmlName = entries.associateBy { it.xmlName }
        /**
         * Returns null for any `event` name not listed here, so unknown tracking events are
         * dropped rather than failing the parse; matching is case-sensitive.
         */
        fun fromXmlName(name: String): VastTrackingEvent? = byXmlName[name]
    }
}
