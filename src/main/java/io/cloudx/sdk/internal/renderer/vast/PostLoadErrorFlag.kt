package io.cloudx.sdk.internal.renderer.vast

/** Identity predicate over the post-load error flag: matches once the flag is `true`. */
internal fun postLoadErrorFlag(value: Boolean): Boolean = value
