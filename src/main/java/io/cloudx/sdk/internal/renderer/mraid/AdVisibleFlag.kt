/*
 * Suspend function object that hands back its Boolean visibility argument unchanged.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class AdVisibleFlag : suspend (Boolean) -> Boolean {
    override suspend operator fun invoke(visible: Boolean): Boolean = visible
}
