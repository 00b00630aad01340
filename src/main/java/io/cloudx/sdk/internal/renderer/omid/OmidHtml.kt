package io.cloudx.sdk.internal.renderer.omid

/** Prepared HTML and whether OMID JS was injected for [OmidManager.injectOmidJsIntoHtml]. */
data class OmidHtml(val html: String, val injected: Boolean)
