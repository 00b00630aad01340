/*
 * Builds one CloudXRendererNativeAdapter per create call, copying context, adm, listener, logger
 * and extras from the params and supplying the factory's own telemetry.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Factory for [CloudXRendererNativeAdapter].
 */
class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapterFactory() {

    /**
     * The adapter parses and validates the adm while it is constructed, so this call throws
     * IllegalStateException for a malformed adm or one with no title, body, main image or CTA.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter = CloudXRendererNativeAdapter(
        context = params.context,
        adm = params.adm,
        listener = params.listener,
        logger = params.logger,
        serverExtras = params.serverExtras,
        localExtras = params.localExtras,
        rendererTelemetry = rendererTelemetry,
    )
}
