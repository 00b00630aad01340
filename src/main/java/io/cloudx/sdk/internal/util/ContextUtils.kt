/*
 * Small shared helpers: suspend wrappers that switch to the dispatchers held in ThreadUtils,
 * shortcuts for ids and the clock, and a few conversions.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.IODispatcher, block)

internal suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.MainDispatcher, block)

internal suspend fun <T> withMainImmediateContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.MainImmediateDispatcher, block)

internal fun randomUUID(): String = UUID.randomUUID().toString()

internal fun utcNowEpochMillis(): Long = System.currentTimeMillis()

internal fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * The conversion truncates toward zero: 300 px at density 2.75 is 109.09, which becomes 109 dp.
 */
internal fun pxToDp(px: Int, density: Float): Int = (px / density).toInt()

/**
 * True (and logged) when [isDestroyed]: the caller then skips [action].
 */
internal fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, action: String): Boolean {
    if (isDestroyed) logger.w("$action() called after destroy(); ignored")
    return isDestroyed
}

/**
 * Puts a backslash before each semicolon, so "a;b" becomes "a\;b"; backslashes already in the
 * string are left as they are.
 */
internal fun String.escapeSemicolons(): String = replace(";", "\\;")
