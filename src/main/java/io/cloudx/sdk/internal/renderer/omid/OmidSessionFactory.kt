/*
 * Turns an activated OmidManager and its partner into started OMID ad sessions wrapped in
 * OmidAdSession. There is one path for a WebView showing an HTML display creative and one for
 * video, where the app measures natively using verification scripts taken from VAST. Both paths
 * check the manager first and then build the configuration, context and AdSession in that order,
 * because each library call needs the result of the one before. After an AdSession exists, any
 * later failure finishes it before returning null, so no half-built session keeps running. The two
 * helpers build the verification list and turn a bid's adomain list into a content URL string.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.AdSessionConfiguration
import com.iab.omid.library.cloudxio.adsession.AdSessionContext
import com.iab.omid.library.cloudxio.adsession.CreativeType
import com.iab.omid.library.cloudxio.adsession.ImpressionType
import com.iab.omid.library.cloudxio.adsession.Owner
import com.iab.omid.library.cloudxio.adsession.Partner
import com.iab.omid.library.cloudxio.adsession.VerificationScriptResource
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.VastVerification
import java.net.URL

/**
 * Creates an [OmidAdSession] for the HTML-display or video format. Every
 * step that can throw is guarded: a failure is tracked via telemetry,
 * logged, and makes [htmlSession]/[videoSession] return null.
 *
 * HTML-display parameters:
 *   - impressionType = VIEWABLE
 *   - creativeOwner = NATIVE
 *   - mediaEventsOwner = NONE
 *   - isolateVerificationScripts = true
 *   - context = createHtmlAdSessionContext(partner, webView, contentUrl, customRefData)
 *
 * Video parameters:
 *   - impressionType = VIEWABLE
 *   - creativeOwner = NATIVE
 *   - mediaEventsOwner = NATIVE
 *   - isolateVerificationScripts = true
 *   - context = createNativeAdSessionContext(partner, omidJS, verificationScriptResources, contentUrl, customRefData)
 */
internal object OmidSessionFactory {

    /**
     * Shared by every method of the object, so all messages here carry the same component tag.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("OmidSessionFactory")

    /**
     * Build an HTML-display OMID session, register the WebView as the ad
     * view, start it and fire the loaded event.
     */
    fun htmlSession(
        webView: WebView,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        // Activation must succeed before any Partner or AdSession call, and a false result ends
        // the build before any SDK object exists, so nothing needs cleanup.
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create HTML session; activation failed")
            return null
        }

        // The partner can still be null after activation; because run is inline, the return inside
        // it leaves htmlSession itself, not just the lambda.
        val partner: Partner = omidManager.partner() ?: run {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create HTML session; partner missing")
            return null
        }

        // The native side owns the creative and nobody owns media events, which fits a display
        // creative with no playback to report.
        val config: AdSessionConfiguration = try {
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,   // creativeOwner
                Owner.NONE,     // mediaEventsOwner
                true,           // isolateVerificationScripts
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Configuration failed: ${e.message}")
            return null
        }

        // The same WebView is registered as the ad view further down; bidId is passed as the
        // custom reference data, so measurement results can be tied back to this bid.
        val context: AdSessionContext = try {
            AdSessionContext.createHtmlAdSessionContext(
                partner,
                webView,
                creativeInfo.contentUrl,
                creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Context failed: ${e.message}")
            return null
        }

        // Up to this point no session exists, so earlier failures simply return; every failure
        // after this point must finish adSession.
        val adSession: AdSession = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Session creation failed: ${e.message}")
            return null
        }

        // registerAdView runs before start so the session has its view when measuring begins;
        // failures here share the creation-failure telemetry key, so telemetry cannot tell the two
        // apart.
        try {
            adSession.registerAdView(webView)
            adSession.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] registerAdView/start failed: ${e.message}")
            // finish is guarded too, so a second exception cannot escape and the method still
            // returns null.
            try { adSession.finish() } catch (_: Exception) { /* swallow - session already failed */ }
            return null
        }

        // Here AdEvents is created after start, while videoSession creates it before start; the
        // file uses both orders.
        val adEvents: AdEvents = try {
            AdEvents.createAdEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] AdEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) { /* swallow - session already failed */ }
            return null
        }

        // A failing loaded() is only logged as a warning and is not tracked; the session is
        // already running and is still returned.
        try {
            adEvents.loaded()
        } catch (e: Exception) {
            logger.w("[OMID] loaded() event warning: ${e.message}")
        }

        logger.d("[OMID] HTML session started (impressionType=viewable, owner=native)")
        // The caller receives the started session and its AdEvents; HTML sessions pass no
        // MediaEvents.
        return OmidAdSession(adSession, adEvents, telemetry)
    }

    /**
     * Build a video OMID session using the parsed
     * `<AdVerifications><Verification>` entries from the VAST response.
     * If none of them yields a usable verification resource, returns null.
     */
    fun videoSession(
        webView: WebView,
        verifications: List<VastVerification>,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        // Same guard as the HTML path: activation comes before any other OMID call.
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create video session; activation failed")
            return null
        }

        // The inline run lets the return exit videoSession directly when no partner is available.
        val partner: Partner = omidManager.partner() ?: run {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create video session; partner missing")
            return null
        }

        // The native context needs the OMID service script as a string; null or empty stops here
        // with the reason omid_js_missing, before any SDK object is built.
        val omidJs = omidManager.omidJavaScript()
        if (omidJs.isNullOrEmpty()) {
            telemetry.track("method_renderer_omid_context_failed", "omid_js_missing")
            logger.e("[OMID] Cannot create video session; OMID JS missing")
            return null
        }

        val verificationScriptResources = toVerificationScriptResources(verifications)
        if (verificationScriptResources.isEmpty()) {
            telemetry.track("renderer_omid_video_no_verification")
            logger.w("[OMID] No usable AdVerifications resource; skipping video session")
            return null
        }

        // Owner.NATIVE for media events means the app reports playback through the MediaEvents
        // created below.
        val config: AdSessionConfiguration = try {
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,   // creativeOwner
                Owner.NATIVE,   // mediaEventsOwner
                true,           // isolateVerificationScripts
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Video configuration failed: ${e.message}")
            return null
        }

        // Unlike the HTML context, this one holds no WebView; the script and resources are passed
        // directly, and the WebView becomes the ad view only at registration.
        val context: AdSessionContext = try {
            AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJs,
                verificationScriptResources,
                creativeInfo.contentUrl,
                creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Video context failed: ${e.message}")
            return null
        }

        // From here on the session exists, so each later failure finishes it before returning.
        val adSession: AdSession = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video session creation failed: ${e.message}")
            return null
        }

        // MediaEvents and AdEvents are both created after createAdSession and before start; if
        // either fails, the session is finished.
        val mediaEvents: MediaEvents = try {
            MediaEvents.createMediaEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_media_events_failed", "create")
            logger.e("[OMID] MediaEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) { /* swallow */ }
            return null
        }

        val adEvents: AdEvents = try {
            AdEvents.createAdEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] Video AdEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) { /* swallow */ }
            return null
        }

        // If registration or start fails, the already created MediaEvents and AdEvents are
        // discarded along with the finished session.
        try {
            adSession.registerAdView(webView)
            adSession.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video registerAdView/start failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) { /* swallow */ }
            return null
        }

        // No AdEvents.loaded() is fired for video sessions here.

        logger.d("[OMID] Video session started (impressionType=viewable, owners=native)")
        // mediaEvents is the extra argument that lets the returned OmidAdSession report video
        // playback events.
        return OmidAdSession(adSession, adEvents, telemetry, mediaEvents)
    }

    /**
     * Converts the parsed VAST verification entries into the OMID SDK's
     * `VerificationScriptResource` type, keeping only HTTPS resources.
     */
    internal fun toVerificationScriptResources(
        verifications: List<VastVerification>,
    ): List<VerificationScriptResource> {
        // mapNotNull drops every entry that yields null and keeps the order of the rest; for
        // example, one https and one http entry give a one-element list.
        return verifications.mapNotNull { v ->
            if (!v.jsResourceUrl.startsWith("https://", ignoreCase = true)) {
                logger.w("[OMID] Skipping non-HTTPS verification resource")
                return@mapNotNull null
            }
            try {
                // A malformed string makes the URL constructor throw; the catch below turns that
                // into a logged skip instead of a failure of the whole list.
                val url = URL(v.jsResourceUrl)
                // The with-parameters variant needs both vendor and parameters; if only one is
                // present, neither is used and the resource is built without parameters.
                if (v.vendor != null && v.verificationParameters != null) {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        v.vendor, url, v.verificationParameters,
                    )
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                }
            } catch (e: Exception) {
                // Exceptions from the SDK's create methods land here as well, so one bad entry
                // never stops the others from being converted.
                logger.w("[OMID] Skipping invalid verification resource: ${e.message}")
                null
            }
        }
    }

    /**
     * Returns true if [rawUrl] is an `http://` URL on a loopback host.
     */
    private fun isLoopbackHttp(rawUrl: String): Boolean {
        return try {
            val url = java.net.URL(rawUrl)
            if (!url.protocol.equals("http", ignoreCase = true)) return false
            val host = url.host.lowercase()
            host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "[::1]"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Derives the OMID `contentUrl` from the first non-blank `adomain[]`
     * value of the bid.
     *
     *   - `adomain = "example.com"` -> `"https://example.com"` (no scheme
     *     present, so https:// is prepended).
     *   - `adomain = "https://example.com/landing"` -> returned verbatim.
     *
     * Null input or no non-blank entry -> null (no contentUrl).
     */
    fun contentUrlFromAdomain(adomain: List<String>?): String? {
        // Blank entries are skipped, so ["", " ", "brand.com"] picks "brand.com"; a null or
        // all-blank list gives null.
        val first = adomain?.firstOrNull { it.isNotBlank() } ?: return null
        return if ("://" in first) first else "https://$first"
    }
}
