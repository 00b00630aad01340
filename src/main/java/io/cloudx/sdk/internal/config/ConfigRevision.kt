package io.cloudx.sdk.internal.config

import org.json.JSONObject

/**
 * Config revision as reported by the server.
 *
 * - [version] – numeric revision value.
 * - [hash] – content hash of the config.
 * - [algorithm] – optional checksum algorithm identifier.
 *
 * [ConfigRevision.LEGACY] denotes "server never reported a revision".
 */
data class ConfigRevision(
    val version: Long,
    val hash: String?,
    val algorithm: Int? = null
) {
    private val normalizedHash: String?
        get() = hash?.takeIf { it.isNotBlank() }

    /** Returns true when [server] indicates the local revision needs to be refreshed. */
    fun isBehind(server: ConfigRevision): Boolean {
        if (server.isZero()) return false
        if (server.version < version) return false // ignore rollback
        // Blank and null hashes compare equal here, so "" versus null does not trigger a refresh.
        if (server.normalizedHash == normalizedHash) return false
        val localAlgo = algorithm
        val remoteAlgo = server.algorithm
        // Hashes from different checksum algorithms are not comparable, so a mismatch is never
        // treated as drift.
        if (localAlgo != null && remoteAlgo != null && localAlgo != remoteAlgo) return false
        return true
    }

    /** True for [LEGACY] (no revision reported yet). */
    fun isZero(): Boolean {
        return version == 0L && normalizedHash == null
    }

    /** Serialise revision into a compact JSON payload (single-letter keys). */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(KEY_VERSION, version)
            // Keys are omitted rather than written as null, matching what fromJson expects.
            hash?.let { put(KEY_HASH, it) }
            algorithm?.let { put(KEY_ALGORITHM, it) }
        }
    }

    companion object {
        /** Revision denoting "no revision reported". */
        val LEGACY: ConfigRevision = ConfigRevision(version = 0, hash = null, algorithm = null)

        private const val KEY_VERSION = "v"
        private const val KEY_HASH = "h"
        private const val KEY_ALGORITHM = "a"

        /** Parse revision from a JSON payload; returns null for missing, invalid or zero revisions. */
        fun fromJson(json: JSONObject?): ConfigRevision? {
            if (json == null) return null
            // Going through the decimal string accepts both Int and Long JSON numbers and rejects
            // non-numeric values without coercion.
            val version = (json.opt(KEY_VERSION) as? Number)
                ?.toString()
                ?.toBigDecimalOrNull()
                ?.let { decimal ->
                    try {
                        // Throws when the value has a fraction or exceeds Long range, so 1.5 or
                        // 1e20 yields null instead of a truncated version.
                        decimal.longValueExact()
                    } catch (_: ArithmeticException) {
                        return null
                    }
                }
                ?: return null
            if (version < 0) return null
            val hash = (json.opt(KEY_HASH) as? String)?.takeIf { it.isNotBlank() }
            val algorithm = (json.opt(KEY_ALGORITHM) as? Number)?.toString()?.toIntOrNull()
            val revision = ConfigRevision(version, hash, algorithm)
            // A payload of version 0 with no usable hash parses as null, so callers never receive
            // a second LEGACY-like value.
            return revision.takeIf { !it.isZero() }
        }
    }
}
