/*
 * Tests how a VAST wrapper is resolved through the SDK's real HTTP client against the stub server.
 * Each test registers the server's reply, passes a hand-built wrapper document to `resolve` under
 * `runBlocking`, and checks two things: the `CXResult` it gets back and the requests the server
 * recorded. The first test covers one wrapper that is fetched and merged. The second covers a
 * plain-http ad tag URI, which is refused with 300 and never fetched. The third covers a wrapper
 * that points at itself, which stops at 302 once the depth limit is reached.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.RendererRobolectricTest
import io.cloudx.sdk.internal.renderer.StubMediaHostInterceptor
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.stub.server.StubResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Wrapper resolution through the SDK's HTTP client; wrapper URLs reach the stand-in server via the debug interceptor. */
class VastWrapperResolverTest : RendererRobolectricTest() {

    /**
     * Builds a new resolver on every call, over the client returned by
     * `CloudXHttpClient.instance(context)`, so no resolver state carries from one test to the
     * next.
     */
    private fun resolver() = VastWrapperResolver(VastParser(), CloudXHttpClient.instance(context))

    @Test
    fun wrapperIsFetchedAndMergedIntoInline() {
        server.handlers["/vast/inline"] = { xml(VastParserTest.vast("3.0", VastParserTest.inline(VastParserTest.LINEAR))) }

        // The ad tag URI uses the interceptor's `BASE_URL`, not `server.baseUrl`, so the fetch
        // goes through the debug interceptor that routes it to the stub.
        val result = runBlocking { resolver().resolve(wrapper("${StubMediaHostInterceptor.BASE_URL}/vast/inline")) }

        val resolved = (result as? CXResult.Success)?.value ?: throw AssertionError("resolve failed: $result")
        // One wrapper above the inline ad gives a depth of 1.
        assertEquals(1, resolved.wrapperDepth)
        // The merged list keeps the wrapper's impression tracker ahead of the inline ad's own.
        assertEquals(listOf("https://t.example/wrapper-imp", "https://t.example/imp"), resolved.ad.impressionUrls)
        assertEquals(1, server.requestsTo("/vast/inline").size)
    }

    @Test
    fun plainHttpAdTagUri_is300WithoutFetching() {
        server.handlers["/vast/inline"] = { xml(VastParserTest.vast("3.0", VastParserTest.inline(VastParserTest.LINEAR))) }

        // Unlike the first test, this uses the server's own URL, which by the test's name is plain
        // http. The resolver refuses it with 300 before making any request, as the empty request
        // list shows.
        val result = runBlocking { resolver().resolve(wrapper("${server.baseUrl}/vast/inline")) }

        assertEquals(300, result.vastCode())
        assertTrue(server.requestsTo("/vast/inline").isEmpty())
        // The wrapper's own <Error> URL travels with the failure.
        val cause = (result as CXResult.Failure).error.cause as VastException
        // The failure's cause keeps the `<Error>` URLs of wrappers already parsed, so they can
        // still be pinged for this failure.
        assertEquals(listOf("https://t.example/wrapper-error"), cause.wrapperErrorUrls)
    }

    @Test
    fun wrapperChainDeeperThanFive_is302() {
        // Every fetched wrapper points at itself again.
        val self = "${StubMediaHostInterceptor.BASE_URL}/vast/wrapper"
        // Every fetch returns a wrapper that points at the same URL again, so the chain never
        // reaches an inline ad.
        server.handlers["/vast/wrapper"] = { xml(wrapper(self)) }

        val result = runBlocking { resolver().resolve(wrapper(self)) }

        assertEquals(302, result.vastCode())
        // The first wrapper is passed in, not fetched. The server therefore sees exactly
        // `MAX_WRAPPER_DEPTH` fetches before the resolver gives up with 302; with the five of the
        // test's name, that is five requests.
        assertEquals(VastWrapperResolver.MAX_WRAPPER_DEPTH, server.requestsTo("/vast/wrapper").size)
    }

    /**
     * Gives null for a `Success`, so an `assertEquals` against 300 or 302 fails instead of
     * throwing a cast error.
     */
    private fun CXResult<*>.vastCode(): Int? = (this as? CXResult.Failure)?.error?.toVastErrorCode()

    private fun xml(body: String) = StubResponse(200, body, mapOf("Content-Type" to "application/xml"))

    /**
     * The URI sits in CDATA so characters such as `&` survive XML parsing. The `<Error>` and
     * `<Impression>` trackers are the ones the tests look for after a merge or a failure.
     */
    private fun wrapper(adTagUri: String) =
        """<VAST version="3.0"><Ad><Wrapper><VASTAdTagURI><![CDATA[$adTagUri]]></VASTAdTagURI>""" +
            """<Error>https://t.example/wrapper-error</Error><Impression>https://t.example/wrapper-imp</Impression>""" +
            """</Wrapper></Ad></VAST>"""
}
