package io.cloudx.sdk.internal.util

import java.security.MessageDigest

/** Trimmed, lower-cased SHA-256 of this string, as lowercase hex. */
internal fun String.normalizeAndHash(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(trim().lowercase().toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
