package io.cloudx.sdk.internal.renderer.vast

/** Routes an end-card creative click to [VastFullscreenAd.routeEndCardCreativeClick]; true iff the
 *  click was handled. */
internal class EndCardClickRouter(private val ad: VastFullscreenAd) : (String, Long) -> Boolean {
    /**
     * The result is passed through unchanged from routeEndCardCreativeClick.
     */
    override fun invoke(url: String, time: Long): Boolean = ad.routeEndCardCreativeClick(url, time)
}
