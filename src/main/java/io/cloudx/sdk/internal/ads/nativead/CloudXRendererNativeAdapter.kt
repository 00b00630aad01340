package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * CloudX-native renderer native adapter.
 *
 * Parses the bid adm into [NativeAdmAssets] and serves it as a [CloudXRendererNativeAd], returning the
 * ad to the listener synchronously from [load] (it is ready as soon as the adm parses). On a parse
 * failure the adapter tracks a `renderer_native_parse_error` blind count and throws.
 */
class CloudXRendererNativeAdapter(
    private val context: Context,
    adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val serverExtras: Bundle? = null,
    private val localExtras: Map<String, Any?> = emptyMap(),
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapter() {

    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener
    /**
     * Runs during construction, so a malformed or empty adm makes the constructor throw and no
     * adapter is ever created.
     */
    private val assets: NativeAdmAssets = parseAndValidate(adm)
    private val skipMedia: Boolean = shouldSkipMedia(serverExtras)

    @Volatile
    private var nativeAd: CloudXRendererNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // After destroy the listener is null, so a later load does nothing and reports no ad.
        val listener = listener ?: return
        val ad = CloudXRendererNativeAd(
            context = context,
            assets = assets,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            onImpression = { listener.onAdImpression() },
            onClicked = { listener.onAdClicked() },
            logger = logger,
            rendererTelemetry = rendererTelemetry,
            skipMedia = skipMedia,
        )
        // Kept so destroy can release the served ad; it is replaced, not destroyed, if load runs
        // again.
        nativeAd = ad
        listener.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
        // Dropping the listener also stops later load calls; impression and click lambdas from an
        // earlier load still hold their own captured listener.
        listener = null
    }

    private fun parseAndValidate(adm: String): NativeAdmAssets = try {
        parseAndValidateAdm(adm)
    } catch (e: IllegalStateException) {
        logger.e(e.message ?: "CloudX native bid adm validation failed", e)
        // A wrapped cause means the adm itself failed to parse; otherwise it parsed but had nothing to render.
        val reasonCode = if (e.cause != null) "parse_failure" else "no_renderable_asset"
        rendererTelemetry.track("renderer_native_parse_error", reasonCode)
        // Rethrown so the caller sees the same failure after it has been logged and counted.
        throw e
    }

    // The bid marks a banner-sized native creative with this server extra; media is then skipped.
    private fun shouldSkipMedia(serverExtras: Bundle?): Boolean =
        serverExtras?.getBoolean("is_native_banner", false) ?: false

    companion object {
        /**
         * Parses [adm] and validates that it carries at least one renderable asset. Throws
         * [IllegalStateException] on either a malformed adm (wrapping the parse error) or an adm with
         * no usable asset.
         */
        internal fun parseAndValidateAdm(adm: String): NativeAdmAssets {
            val parsed = try {
                NativeAdmParser.parse(adm)
            } catch (error: Exception) {
                throw IllegalStateException(
                    "CloudX native bid adm is malformed: ${error.message}",
                    error,
                )
            }

            // One non-blank text or image field is enough; blank strings count as missing, so "  "
            // for every field still fails.
            val hasUsableAsset = !parsed.title.isNullOrBlank()
                    || !parsed.body.isNullOrBlank()
                    || !parsed.mainImageUrl.isNullOrBlank()
                    || !parsed.callToAction.isNullOrBlank()
            if (!hasUsableAsset) {
                throw IllegalStateException(
                    "CloudX native bid carries no renderable asset (no title, body, main image, or CTA)",
                )
            }
            return parsed
        }
    }
}
