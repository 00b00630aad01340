package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/**
 * Binds the [VastPresenter] seam to [VastAdActivity.Companion.show]. Two presenters are equal when
 * they delegate to the same companion.
 */
internal class VastAdActivityPresenter(private val companion: VastAdActivity.Companion) :
    VastPresenter {
    override suspend fun present(context: Context, presentation: VastPresentation) {
        companion.show(context, presentation)
    }

    /**
     * Equality follows the companion, so two presenters over the same companion compare equal;
     * hashCode matches to keep that contract.
     */
    override fun equals(other: Any?): Boolean =
        other is VastAdActivityPresenter && other.companion == companion

    override fun hashCode(): Int = companion.hashCode()
}
