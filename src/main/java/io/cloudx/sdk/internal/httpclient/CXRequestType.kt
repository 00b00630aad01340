package io.cloudx.sdk.internal.httpclient

/**
 * Classifies an in-flight CloudX HTTP request for tag-based dispatch in error paths,
 * avoiding string-URL comparison.
 */
internal enum class CXRequestType { CONFIG, BID, ARBITER }
