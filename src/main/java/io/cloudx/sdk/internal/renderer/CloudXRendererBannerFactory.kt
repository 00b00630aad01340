package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXContextProvider

object CloudXRendererBannerFactory {

    val sdkVersion = "2.2.4"

    /**
     * Only HTML creatives yield an adapter; MRAID and VAST throw IllegalStateException from
     * error(), so callers must catch it or pass only HTML.
     */
    fun create(
        contextProvider: CloudXContextProvider,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType
    ): CloudXAdViewAdapter {
        logger.d("Creating banner adapter with creativeType=$creativeType")

        // The when is exhaustive over CreativeType, so adding an enum value forces a new branch
        // here.
        return when (creativeType) {
            CreativeType.HTML -> {
                StaticBidBanner(contextProvider, adViewContainer, adm, listener)
            }

            CreativeType.MRAID -> {
                error("MRAID not yet supported")
            }

            CreativeType.VAST -> {
                error("VAST not yet supported")
            }
        }
    }

}
