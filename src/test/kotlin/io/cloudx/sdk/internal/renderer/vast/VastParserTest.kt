/*
 * Feeds VastParser small VAST documents built from the companion's string templates and checks
 * either the parsed inline ad or, for malformed input, the code its failure maps to through
 * toVastErrorCode. assertCode fails the test on any successful parse and otherwise compares codes,
 * while successValue does the reverse, failing on a parse failure and returning the document.
 * vast() wraps a body in a VAST root with one Ad and the given version, inline() adds one
 * impression URL around the creatives, and LINEAR is a linear creative with a 15-second duration
 * and a single MP4 media file.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Error paths of [VastParser]: each failure carries its VAST error code. */
class VastParserTest {

    private val parser = VastParser()

    @Test
    fun inlineAdParses() {
        // Version 3.0 with the linear creative is the positive case, and it yields an Inline
        // document.
        val document = parser.parse(vast("3.0", inline(LINEAR))).successValue()
        val ad = (document as VastDocument.Inline).ad
        assertEquals(listOf("https://t.example/imp"), ad.impressionUrls)
        // The media URL comes out of its CDATA section with nothing around it.
        assertEquals("https://cdn.example/v.mp4", ad.linear.mediaFiles.single().url)
    }

    @Test
    fun notXml_is100() = assertCode(100, "this is not xml")

    @Test
    fun rootOtherThanVast_is100() = assertCode(100, "<NotVast version=\"3.0\"/>")

    @Test
    fun unsupportedVersion_is102() {
        assertCode(102, vast("5.0", inline(LINEAR)))
        // An empty version attribute is rejected in the same way as an unsupported one.
        assertCode(102, vast("", inline(LINEAR)))
    }

    /**
     * A well-formed root with a version but no Ad element.
     */
    @Test
    fun noAd_is303() = assertCode(303, """<VAST version="4.0"></VAST>""")

    @Test
    fun adWithNeitherInlineNorWrapper_is101() = assertCode(101, """<VAST version="3.0"><Ad id="1"/></VAST>""")

    @Test
    fun wrapperWithoutAdTagUri_is101() =
        assertCode(101, """<VAST version="3.0"><Ad><Wrapper><Impression>https://t.example/w</Impression></Wrapper></Ad></VAST>""")

    /**
     * A creative holding only companion ads leaves the inline ad with no linear creative.
     */
    @Test
    fun inlineWithoutLinearCreative_is201() =
        assertCode(201, vast("2.0", inline("""<Creative><CompanionAds/></Creative>""")))

    private fun assertCode(code: Int, xml: String) {
        // Exhaustive when over the two CXResult cases; only a failure reaches the code comparison.
        when (val result = parser.parse(xml)) {
            is CXResult.Success -> fail("expected VAST $code, parsed ${result.value}")
            is CXResult.Failure -> assertEquals(code, result.error.toVastErrorCode())
        }
    }

    private fun CXResult<VastDocument>.successValue(): VastDocument {
        assertTrue("parse failed: $this", this is CXResult.Success)
        return (this as CXResult.Success).value
    }

    companion object {
        const val LINEAR = """<Creative><Linear><Duration>00:00:15</Duration><MediaFiles>""" +
            """<MediaFile type="video/mp4" width="640" height="360"><![CDATA[https://cdn.example/v.mp4]]></MediaFile>""" +
            """</MediaFiles></Linear></Creative>"""

        fun inline(creatives: String) =
            """<InLine><Impression>https://t.example/imp</Impression><Creatives>$creatives</Creatives></InLine>"""

        fun vast(version: String, body: String) = """<VAST version="$version"><Ad id="1">$body</Ad></VAST>"""
    }
}
