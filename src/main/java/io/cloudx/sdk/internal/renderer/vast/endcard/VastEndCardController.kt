package io.cloudx.sdk.internal.renderer.vast.endcard

import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import io.cloudx.sdk.internal.renderer.vast.VastTrackingEvent
import kotlin.math.abs

/**
 * Resolves the trailing end-card cards for a rendered VAST ad:
 *
 *  - VAST `<Companion>` end card: among companions with a renderable resource,
 *    the one whose area is closest to the screen area (exact match first),
 *    with a deterministic resource-URL order on ties.
 *  - Bid-provided Double End Card block ([DoubleEndCardConfig]) as the
 *    following card, when it carries an app name or icon.
 *
 * This class only builds the card HTML and resolves clickthrough/tracking URLs;
 * rendering, click routing and tracking are left to the caller.
 *
 * When nothing can be resolved, [cards] is empty.
 */
internal class VastEndCardController(
    vastAd: VastAd,
    decConfig: DoubleEndCardConfig?,
    screenWidthPx: Int,
    screenHeightPx: Int,
) {

    /** One resolved end-card surface ready for the renderer to show. */
    data class EndCard(
        /** Full HTML document to load in a WebView. */
        val html: String,
        /** Resolved CTA/clickthrough URL, or null. */
        val clickThroughUrl: String?,
        /**
         * Click tracking URLs of the companion. Empty for the bid DEC card.
         */
        val clickTrackingUrls: List<String>,
        /**
         * The end card's creativeView URLs (from a VAST Companion
         * `<TrackingEvents>`). Empty for the bid DEC card.
         */
        val creativeViewUrls: List<String>,
        /** Card kind: [KIND_COMPANION] or [KIND_DEC]. */
        val kind: String,
        /**
         * True when the companion HTML comes from an `<HTMLResource>` or an
         * `<IFrameResource>`, so clicks inside the creative body are to be
         * routed by the renderer. False for the bid DEC card.
         */
        val routesCreativeClick: Boolean,
    )

    /** Cards in display order: VAST companion (if any), then bid DEC (if any). */
    val cards: List<EndCard>

    /**
     * Order matters because cardAt indexes this list. When both cards resolve, the companion is at
     * 0 and the DEC is at 1.
     */
    init {
        cards = buildList {
            selectCompanion(vastAd.companions, screenWidthPx, screenHeightPx)
                ?.let { companion ->
                    add(
                        EndCard(
                            html = companionHtml(companion),
                            clickThroughUrl = companion.clickThroughUrl,
                            clickTrackingUrls = companion.clickTrackingUrls,
                            creativeViewUrls =
                                companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW].orEmpty(),
                            kind = KIND_COMPANION,
                            routesCreativeClick =
                                companion.htmlResource != null || companion.iframeResourceUrl != null,
                        )
                    )
                }

            // A DEC with neither an app name nor an icon is dropped even if it has ctaText or
            // clickThrough. This keeps an empty card from being shown.
            decConfig?.takeIf { it.appName != null || it.appIconUrl != null }?.let { dec ->
                add(
                    EndCard(
                        html = decHtml(dec),
                        clickThroughUrl = dec.clickThrough,
                        clickTrackingUrls = emptyList(),
                        creativeViewUrls = emptyList(),
                        kind = KIND_DEC,
                        routesCreativeClick = false,
                    )
                )
            }
        }
    }

    /**
     * Returns null for any out-of-range index, including negative ones, instead of throwing.
     */
    fun cardAt(index: Int): EndCard? = cards.getOrNull(index)

    companion object {
        const val KIND_COMPANION = "companion"
        const val KIND_DEC = "dec"

        // Resources are checked in a fixed priority order: HTMLResource, then IFrameResource, then
        // StaticResource. The first one present is used and the others are ignored.
        fun companionHtml(companion: VastCompanion): String {
            // <HTMLResource> → inline the HTML document body as-is.
            companion.htmlResource?.let { html ->
                return wrapEndCardBody(body = html)
            }
            // <IFrameResource> → load the creative URL directly as an iframe.
            companion.iframeResourceUrl?.let { url ->
                val safe = htmlEscape(url)
                // The URL is escaped so that a quote inside it cannot close the src attribute.
                return wrapEndCardBody(
                    body = "<iframe src=\"$safe\" frameborder=\"0\" scrolling=\"no\" " +
                        "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>",
                )
            }
            // <StaticResource> → JavaScript in a sandboxed iframe, otherwise an image.
            val mime = companion.staticResourceMimeType
            // A static companion can pass selectCompanion with only an HTML or iframe resource, so
            // a missing URL becomes an empty src rather than failing.
            val url = companion.staticResourceUrl ?: ""
            // Any MIME type containing "javascript" in any letter case is treated as a script
            // creative. A null MIME type renders as an image.
            if (mime.isJavaScriptCreative()) {
                val safe = htmlEscape(url)
                // The script tag is escaped twice. The URL is escaped inside the srcdoc markup,
                // and then the whole markup is escaped again so it fits in the srcdoc attribute.
                return wrapEndCardBody(
                    body = "<iframe sandbox=\"allow-scripts\" srcdoc=\"" +
                        htmlEscape("<script src=\"$safe\"></script>") +
                        "\" frameborder=\"0\" scrolling=\"no\" " +
                        "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>",
                )
            }
            return wrapEndCardBody(
                body = "<img src=\"${htmlEscape(url)}\" " +
                    "alt=\"${htmlEscape(companion.altText ?: "")}\" " +
                    "style=\"max-width:100%;max-height:100%;object-fit:contain;\">",
            )
        }

        fun decHtml(dec: DoubleEndCardConfig): String {
            // Each part is optional and becomes an empty string when it is absent, so the flex
            // column only lays out the parts that exist.
            val icon = dec.appIconUrl?.let {
                "<img src=\"${htmlEscape(it)}\" alt=\"\" " +
                    "style=\"width:96px;height:96px;border-radius:20px;\">"
            } ?: ""
            val name = dec.appName?.let { "<h1>${htmlEscape(it)}</h1>" } ?: ""
            val cta = dec.ctaText?.let { "<div class=\"cta\">${htmlEscape(it)}</div>" } ?: ""
            return wrapEndCardBody(
                body = "<div class=\"dec\">$icon$name$cta</div>",
                extraCss = """.dec{display:flex;flex-direction:column;align-items:center;gap:16px;color:#fff;
     font-family:sans-serif;text-align:center;}
.dec h1{font-size:22px;margin:0;}
.cta{background:#fff;color:#000;border-radius:24px;padding:12px 32px;
     font-size:16px;font-weight:bold;}""",
            )
        }

        // The body and extraCss are inserted without escaping. Callers must escape any untrusted
        // text before passing it in. trimIndent runs after interpolation, so a multi-line body can
        // change the indent it removes.
        fun wrapEndCardBody(body: String, extraCss: String = ""): String = """
            <!doctype html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            <style>
            html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}
            body{display:flex;align-items:center;justify-content:center;}
            $extraCss
            </style>
            </head>
            <body>$body</body>
            </html>
        """.trimIndent()

        // Receives null when the companion declares no MIME type.
        fun String?.isJavaScriptCreative(): Boolean {
            if (this == null) return false
            return contains("javascript", ignoreCase = true)
        }

        // The & replacement must run first, or the entities produced by the later replacements
        // would be escaped a second time. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        fun htmlEscape(value: String): String =
            value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;")

        /**
         * Picks, among companions with a renderable resource, the one whose area
         * is closest to the screen area; companions without a positive size rank
         * last, and ties are broken by resource URL order.
         */
        fun selectCompanion(
            companions: List<VastCompanion>,
            screenWidthPx: Int,
            screenHeightPx: Int,
        ): VastCompanion? = companions
            .filter { it.staticResourceUrl != null || it.htmlResource != null || it.iframeResourceUrl != null }
            .minWithOrNull(
                compareBy<VastCompanion>(
                    { companion ->
                        if (companion.widthPx > 0 && companion.heightPx > 0) {
                            // Both areas are multiplied as Long so that large dimensions cannot
                            // overflow Int. For example, a 320x480 companion (153600) on a
                            // 1080x1920 screen (2073600) gives a distance of 1920000.
                            abs(
                                companion.widthPx.toLong() * companion.heightPx -
                                    screenWidthPx.toLong() * screenHeightPx
                            )
                        } else {
                            // A companion with a zero or negative width or height is sorted after
                            // every sized companion, but it is still chosen when no sized
                            // companion exists.
                            Long.MAX_VALUE
                        }
                    },
                    { it.staticResourceUrl ?: it.htmlResource ?: it.iframeResourceUrl ?: "" },
                )
            )
    }
}
