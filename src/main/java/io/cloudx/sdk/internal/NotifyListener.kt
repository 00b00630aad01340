/*
 * Invokes the callback immediately in the calling coroutine, adding no dispatch.
 */
package io.cloudx.sdk.internal

internal suspend fun notifyListener(block: () -> Unit) {
    block()
}
