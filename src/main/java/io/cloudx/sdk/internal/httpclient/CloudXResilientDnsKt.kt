@file:JvmName("CloudXResilientDnsKt")

package io.cloudx.sdk.internal.httpclient

/**
 * Runs [block], catching [Exception] only (never [Error]) into a failed [Result].
 */
internal inline fun <T> resolveCatching(block: () -> T): Result<T> =
    try { Result.success(block()) } catch (e: Exception) { Result.failure(e) }
