/*
 * Turns a VAST XML string into either an inline or a wrapper `VastDocument`, or into a failure
 * that carries a VAST error code. `parse` builds a DOM whose error handler throws and whose entity
 * resolver gives empty input. It then checks the root and the major version, takes the first
 * `<Ad>`, and prefers `<InLine>` over `<Wrapper>`. The private `Element` extensions look only at
 * direct children, through `children`, `text`, `childText` and `childTexts`, to fill the ad,
 * linear, companion, verification and tracking values. The companion's `parseTime` and
 * `parseOffset` turn duration, offset and percent strings into values.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * Parses one VAST 2.0 - 4.x document into a [VastDocument]; only the first `<Ad>` is read.
 *
 * Failures carry VAST error codes: 100 (not XML / not a VAST document), 101 (an `<Ad>` with
 * neither `<InLine>` nor `<Wrapper>`, or a wrapper without `<VASTAdTagURI>`), 102 (unsupported
 * version), 303 (no `<Ad>`), 201 (inline ad without a linear creative).
 */
internal class VastParser {

    /**
     * Each check returns at the first failure, so the order of the checks decides the code. A
     * version `5.0` document with no `<Ad>` gets 102, not 303.
     */
    fun parse(xml: String): CXResult<VastDocument> {
        val root = try {
            // The input is trimmed first because whitespace before an XML declaration is a fatal
            // parse error.
            DocumentBuilderFactory.newInstance()
                .apply {
                    isNamespaceAware = false
                    // With expansion off, entity references stay as reference nodes in the tree
                    // instead of being replaced by their text.
                    isExpandEntityReferences = false
                }
                .newDocumentBuilder()
                .apply {
                    // The handler makes recoverable errors throw as well, so they reach the catch
                    // below and become code 100.
                    setErrorHandler(ThrowingErrorHandler)
                    // External entities and DTDs resolve to nothing, so a document never makes the
                    // parser read a file or URL. (Android's factory refuses the disallow-doctype
                    // feature for every document, so it is not set.)
                    setEntityResolver { _, _ -> InputSource(StringReader("")) }
                }
                .parse(InputSource(StringReader(xml.trim())))
                .documentElement
        } catch (e: Exception) {
            // Any exception counts as "not XML", including the `SAXParseException` thrown by
            // `ThrowingErrorHandler`.
            return vastFailure(100, "VAST XML parse error: ${e.message}", e)
        }
        // The parser is not namespace-aware, so `tagName` is the literal name. A prefixed root
        // such as `v:VAST` fails here.
        if (root == null || root.tagName != "VAST") {
            return vastFailure(100, "Root element is not <VAST>.")
        }
        val version = root.getAttribute("version").trim()
        // The major version is the text before the first dot. `"4.2"` gives 4 and `"3"` gives 3. A
        // missing attribute gives `""` and then null, and `"5.0"` gives 5, which is outside 2..4,
        // so both of those give 102.
        val major = version.substringBefore('.').toIntOrNull()
        if (major == null || major !in SUPPORTED_MAJOR_VERSIONS) {
            return vastFailure(102, "Unsupported VAST version '$version'.")
        }
        // Every `<Ad>` after the first is ignored.
        val ad = root.children("Ad").firstOrNull()
            ?: return vastFailure(303, "VAST document has no <Ad>.")

        // `<InLine>` is checked first, so an `<Ad>` that holds both children is read as inline.
        ad.children("InLine").firstOrNull()?.let { inline ->
            val linear = inline.linearElement()
                ?: return vastFailure(201, "Inline ad has no linear creative.")
            return VastDocument.Inline(inline.toVastAd(linear)).toSuccess()
        }
        ad.children("Wrapper").firstOrNull()?.let { wrapper ->
            val adTagUri = wrapper.childText("VASTAdTagURI")
                ?: return vastFailure(101, "Wrapper has no <VASTAdTagURI>.")
            // A wrapper may have no linear. `toVastAd` then uses the shared `EMPTY_LINEAR`, so the
            // wrapper's impressions and companions are still kept.
            return VastDocument.Wrapper(wrapper.toVastAd(wrapper.linearElement()), adTagUri).toSuccess()
        }
        return vastFailure(101, "<Ad> has neither <InLine> nor <Wrapper>.")
    }

    /** The first `<Creatives><Creative><Linear>`. */
    private fun Element.linearElement(): Element? =
        children("Creatives").flatMap { it.children("Creative") }
            .flatMap { it.children("Linear") }
            .firstOrNull()

    /**
     * Reads the InLine or Wrapper element. Companions come from every `<Creative>`, not only the
     * one that holds the linear. Verifications come from a direct `<AdVerifications>` and also
     * from `<Extension type="AdVerifications">`, and any entry without a script URL is dropped.
     */
    private fun Element.toVastAd(linear: Element?): VastAd = VastAd(
        impressionUrls = childTexts("Impression"),
        errorUrls = childTexts("Error"),
        viewableImpressionUrls = children("ViewableImpression").flatMap { it.childTexts("Viewable") },
        linear = linear?.toVastLinear() ?: EMPTY_LINEAR,
        companions = children("Creatives").flatMap { it.children("Creative") }
            .flatMap { it.children("CompanionAds") }
            .flatMap { it.children("Companion") }
            .map { it.toVastCompanion() },
        verifications = (
            children("AdVerifications") +
                children("Extensions").flatMap { it.children("Extension") }
                    .filter { it.getAttribute("type") == "AdVerifications" }
                    .flatMap { it.children("AdVerifications") }
            )
            .flatMap { it.children("Verification") }
            .mapNotNull { it.toVastVerification() },
    )

    /**
     * A blank or missing `skipoffset` gives null, and so does a malformed one, through
     * `parseOffset`.
     */
    private fun Element.toVastLinear(): VastLinear {
        // The same tracking list feeds both the known-event map and the progress list.
        val tracking = children("TrackingEvents").flatMap { it.children("Tracking") }
        val videoClicks = children("VideoClicks").firstOrNull()
        return VastLinear(
            duration = childText("Duration")?.let(::parseTime),
            skipOffset = getAttribute("skipoffset").takeIf { it.isNotBlank() }?.let(::parseOffset),
            mediaFiles = children("MediaFiles").flatMap { it.children("MediaFile") }
                .mapNotNull { it.toVastMediaFile() },
            trackingEvents = tracking.toTrackingEvents(),
            progressEvents = tracking
                .filter { it.getAttribute("event") == "progress" }
                .mapNotNull { element ->
                    val offset = parseOffset(element.getAttribute("offset")) ?: return@mapNotNull null
                    val url = element.text() ?: return@mapNotNull null
                    // Progress pairs are grouped by offset with `groupBy`. Offsets that compare
                    // equal share one `VastProgressEvent`, keys keep their first-seen order, and
                    // URLs keep document order.
                    offset to url
                }
                .groupBy({ it.first }, { it.second })
                .map { (offset, urls) -> VastProgressEvent(offset, urls) },
            clickThroughUrl = videoClicks?.childText("ClickThrough"),
            clickTrackingUrls = videoClicks?.childTexts("ClickTracking").orEmpty(),
        )
    }

    /**
     * A `<MediaFile>` with blank text is dropped. A missing or non-numeric width or height becomes
     * 0, but bitrate becomes null.
     */
    private fun Element.toVastMediaFile(): VastMediaFile? {
        val url = text() ?: return null
        return VastMediaFile(
            url = url,
            mimeType = getAttribute("type").trim(),
            widthPx = getAttribute("width").trim().toIntOrNull() ?: 0,
            heightPx = getAttribute("height").trim().toIntOrNull() ?: 0,
            bitrateKbps = getAttribute("bitrate").trim().toIntOrNull(),
        )
    }

    private fun Element.toVastCompanion(): VastCompanion {
        // Only the first `<StaticResource>` is used. A blank `creativeType` becomes null.
        val staticResource = children("StaticResource").firstOrNull()
        return VastCompanion(
            widthPx = getAttribute("width").trim().toIntOrNull() ?: 0,
            heightPx = getAttribute("height").trim().toIntOrNull() ?: 0,
            staticResourceUrl = staticResource?.text(),
            staticResourceMimeType = staticResource?.getAttribute("creativeType")?.takeIf { it.isNotBlank() },
            htmlResource = childText("HTMLResource"),
            iframeResourceUrl = childText("IFrameResource"),
            altText = childText("AltText"),
            clickThroughUrl = childText("CompanionClickThrough"),
            clickTrackingUrls = childTexts("CompanionClickTracking"),
            trackingEvents = children("TrackingEvents").flatMap { it.children("Tracking") }.toTrackingEvents(),
        )
    }

    private fun Element.toVastVerification(): VastVerification? {
        // Only the first `<JavaScriptResource>` is read. If its text is blank the verification is
        // dropped, even when a later resource has text, unlike `childText`, which skips blanks.
        val jsResource = children("JavaScriptResource").firstOrNull()?.text() ?: return null
        return VastVerification(
            vendor = getAttribute("vendor").takeIf { it.isNotBlank() },
            jsResourceUrl = jsResource,
            verificationParameters = childText("VerificationParameters"),
        )
    }

    /** Known events only; progress events are read separately. */
    private fun List<Element>.toTrackingEvents(): Map<VastTrackingEvent, List<String>> =
        mapNotNull { element ->
            val event = VastTrackingEvent.fromXmlName(element.getAttribute("event")) ?: return@mapNotNull null
            // Tracking elements whose event `fromXmlName` does not map, or whose URL text is
            // blank, are dropped. Repeated events collect their URLs in document order.
            val url = element.text() ?: return@mapNotNull null
            event to url
        }.groupBy({ it.first }, { it.second })

    /**
     * Walks only the immediate children, unlike `getElementsByTagName`, so an element of the same
     * name nested deeper is never picked up.
     */
    private fun Element.children(name: String): List<Element> {
        val result = mutableListOf<Element>()
        var node: Node? = firstChild
        while (node != null) {
            if (node is Element && node.tagName == name) result += node
            node = node.nextSibling
        }
        return result
    }

    /** Trimmed text (CDATA included), or null when blank. */
    private fun Element.text(): String? = textContent?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Returns the first matching child with non-blank text, passing over blank ones.
     */
    private fun Element.childText(name: String): String? = children(name).firstNotNullOfOrNull { it.text() }

    private fun Element.childTexts(name: String): List<String> = children(name).mapNotNull { it.text() }

    /** Reports parse problems only by throwing, never on stderr. */
    private object ThrowingErrorHandler : ErrorHandler {
        /**
         * Warnings are dropped. Errors and fatal errors abort the parse.
         */
        override fun warning(exception: SAXParseException) = Unit
        override fun error(exception: SAXParseException) = throw exception
        override fun fatalError(exception: SAXParseException) = throw exception
    }

    companion object {
        private val SUPPORTED_MAJOR_VERSIONS = 2..4

        /**
         * A single shared instance, used when an ad has no linear creative.
         */
        private val EMPTY_LINEAR = VastLinear(
            duration = null,
            skipOffset = null,
            mediaFiles = emptyList(),
            trackingEvents = emptyMap(),
            progressEvents = emptyList(),
            clickThroughUrl = null,
            clickTrackingUrls = emptyList(),
        )

        /** `HH:MM:SS` or `HH:MM:SS.mmm`; null when malformed. */
        internal fun parseTime(value: String): Duration? {
            // Example: `"00:00:30.5"` gives 0 + 0 + round(30500.0) = 30500 ms. `"1:2:3"` gives
            // 3723000 ms. Minutes and seconds have no upper limit, so `"00:90:00"` reads as 90
            // minutes.
            val parts = value.trim().split(':')
            if (parts.size != 3) return null
            val hours = parts[0].toLongOrNull() ?: return null
            val minutes = parts[1].toLongOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            if (hours < 0 || minutes < 0 || seconds < 0) return null
            // Seconds are rounded to the nearest millisecond: `"00:00:01.0005"` gives
            // round(1000.5) = 1001 ms.
            return (hours * 3_600_000 + minutes * 60_000 + Math.round(seconds * 1000)).milliseconds
        }

        /** `HH:MM:SS(.mmm)` or `N%`; null when malformed. */
        internal fun parseOffset(value: String): VastSkipOffset? {
            val trimmed = value.trim()
            if (trimmed.endsWith("%")) {
                // `"25%"` and `"25 %"` both give 25. `"12.5%"` fails `toIntOrNull`, and `"150%"`
                // is outside 0..100, so both give null.
                val percent = trimmed.dropLast(1).trim().toIntOrNull() ?: return null
                return if (percent in 0..100) VastSkipOffset.Percent(percent) else null
            }
            // Anything without a percent sign must be a time value.
            return parseTime(trimmed)?.let { VastSkipOffset.Time(it) }
        }
    }
}
