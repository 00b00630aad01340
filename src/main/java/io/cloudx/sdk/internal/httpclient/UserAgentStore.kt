package io.cloudx.sdk.internal.httpclient

/** Reads and writes the cached WebView User-Agent.
 *
 *  @suppress */
internal interface UserAgentStore {
    /**
     * Returns null when nothing usable has been cached.
     */
    fun read(): String?
    fun write(userAgent: String)
}
