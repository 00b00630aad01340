package io.cloudx.sdk.internal.renderer

// Creative formats a bid's markup can be rendered as.
internal enum class CreativeType {
    HTML, VAST, NATIVE;

    companion object {
        // Maps a `creative_type` value (case-insensitive); unknown values yield null.
        fun from(value: String): CreativeType? = when (value.uppercase()) {
            "HTML", "STATIC", "MRAID" -> HTML
            "VAST" -> VAST
            "NATIVE" -> NATIVE
            else -> null
        }
    }
}
