/*
 * Builds the VAST video player page by filling the HTML template's placeholders with the video
 * URL, a muted attribute and the JS bridge name.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate

/** Renders the internal VAST video HTML wrapper. */
internal object VastVideoHtml {
    fun build(
        context: Context,
        videoUrl: String,
        mutedByDefault: Boolean,
        template: String = VastVideoHtmlAsset.load(context),
    ): String {
        // An unmuted player gets an empty attribute value.
        return renderJsTemplate(
            template,
            mapOf(
                "VIDEO_URL" to videoUrl,
                "MUTED_ATTRIBUTE" to if (mutedByDefault) "muted" else "",
                "BRIDGE_NAME" to "CloudXVASTBridge",
            ),
        )
    }
}
