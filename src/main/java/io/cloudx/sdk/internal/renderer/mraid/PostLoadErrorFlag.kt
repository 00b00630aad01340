/*
 * Suspend function object that returns its Boolean argument unchanged.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class PostLoadErrorFlag : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
