package io.cloudx.sdk.internal.renderer.vast

// Passes the post-load error flag through unchanged, so only a raised flag matches.
internal val isPostLoadErrorRaised: suspend (Boolean) -> Boolean = { it }
