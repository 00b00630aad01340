/*
 * Carries per-render ad telemetry. The data class holds auction, bid and creative details plus a
 * render session id, and toRendererJson writes them as JSON, leaving out null or blank values.
 * admHashFromAdm turns ad markup into a short hex fingerprint that fits the admHash field.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import java.security.MessageDigest
import org.json.JSONObject

/**
 * When renderSessionId is not passed, each new instance gets a fresh id, while copy() keeps the
 * existing one.
 */
internal data class RendererTelemetryContext(
    val auctionId: String?,
    val bidId: String?,
    val creativeId: String?,
    val creativeType: String?,
    val adFormat: String?,
    val networkName: String?,
    val advertiserDomain: String?,
    val admHash: String?,
    val sdkVersion: String?,
    val auctionTelemetryPayload: String?,
    val bidTelemetryPayload: String?,
    /** Unique session id per render. */
    val renderSessionId: String = randomUUID()
) {
    fun toRendererJson(): JSONObject = JSONObject().apply {
        putIfNotBlank("auctionId", auctionId)
        putIfNotBlank("bidId", bidId)
        putIfNotBlank("creativeId", creativeId)
        putIfNotBlank("creativeType", creativeType)
        putIfNotBlank("adFormat", adFormat)
        putIfNotBlank("networkName", networkName)
        putIfNotBlank("advertiserDomain", advertiserDomain)
        putIfNotBlank("admHash", admHash)
        putIfNotBlank("sdkVersion", sdkVersion)
        putIfNotBlank("renderSessionId", renderSessionId)
        putIfNotBlank("auctionTelemetryPayload", auctionTelemetryPayload)
        putIfNotBlank("bidTelemetryPayload", bidTelemetryPayload)
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) put(key, value)
    }

    companion object {
        fun admHashFromAdm(adm: String?): String? {
            // Null or empty markup returns null, so toRendererJson omits admHash, but
            // whitespace-only markup is still hashed.
            val s = adm.takeIf { !it.isNullOrEmpty() } ?: return null
            val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits (64 characters), and
            // take(8) keeps the first four bytes' worth.
            return bytes.joinToString("") { "%02x".format(it) }.take(8)
        }
    }
}
