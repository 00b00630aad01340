/*
 * Provides the Robolectric scaffolding the renderer tests share. Two shadows report every
 * androidx.webkit feature as supported and record document-start scripts and web-message listeners
 * in static lists. Helpers replay page messages and touches and pump the main looper, an
 * application class and an interceptor send the SDK's HTTPS media requests to the shared stub
 * server, and recording fakes capture telemetry and adapter callbacks. RendererRobolectricTest
 * ties these together: before each test it resets the stub server and the shadow lists and seeds
 * the renderer templates. Subclasses then create an adapter, find its WebView through the captured
 * listeners, finish its page load and drive it with postFromPage and touch.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.renderer.mraid.MraidJavaScriptAsset
import io.cloudx.sdk.internal.renderer.vast.VastVideoHtmlAsset
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.testutil.SharedStubServer
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Test support for the renderer: Robolectric's WebView has no androidx.webkit glue, so the two
 * features the renderer needs are shadowed (document-start scripts are recorded, web-message
 * listeners captured so a test can post into the bridges as the page would).
 */

/** Reports every androidx.webkit feature as supported. */
@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = true
    }
}

/** Records document-start scripts and captures web-message listeners. */
@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    /**
     * One captured registration: the WebView it was made on, plus the exact script or bridge name
     * and origin rules the renderer passed, so tests can assert on all of them.
     */
    data class Script(val webView: WebView, val script: String, val origins: Set<String>)
    data class Listener(val webView: WebView, val name: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        /**
         * The lists are static and so outlive a single test until reset() runs;
         * CopyOnWriteArrayList lets a test iterate or filter them without a
         * ConcurrentModificationException even if an entry is appended meanwhile.
         */
        val scripts: MutableList<Script> = CopyOnWriteArrayList()
        val removedScripts: MutableList<Script> = CopyOnWriteArrayList()
        val listeners: MutableList<Listener> = CopyOnWriteArrayList()

        /**
         * Called from resetRendererTestState before every test, so lookups such as last { } never
         * return a WebView from an earlier test.
         */
        fun reset() {
            scripts.clear()
            removedScripts.clear()
            listeners.clear()
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            // Nothing is injected; the registration is only recorded. The returned handler's
            // remove() appends the same entry to removedScripts, so a test can compare how many
            // scripts a WebView gained and how many were later removed.
            val entry = Script(webView, script, allowedOriginRules)
            scripts += entry
            return ScriptHandler { removedScripts += entry }
        }

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            // Every registration is kept, duplicates included; readers take the last match, so the
            // newest registration of a name wins.
            listeners += Listener(webView, jsObjectName, allowedOriginRules, listener)
        }
    }
}

/**
 * Reply proxy handed to the listener with each message; anything the renderer posts back to the
 * page is dropped, since no page is running.
 */
private object NoReplyProxy : JavaScriptReplyProxy() {
    override fun postMessage(message: String) = Unit
    override fun postMessage(arrayBuffer: ByteArray) = Unit
}

/**
 * Sends [json] into the [bridgeName] listener registered on [webView], as the page's
 * `window.<bridgeName>.postMessage(json)` would, then idles the main looper.
 */
internal fun postFromPage(webView: WebView, bridgeName: String, json: String, isMainFrame: Boolean = true) {
    // Matches the WebView by identity and the bridge by name, and takes the most recent such
    // registration; if there is none the test fails at once instead of the message vanishing.
    val registered = ShadowWebViewCompat.listeners.lastOrNull { it.webView === webView && it.name == bridgeName }
        ?: throw AssertionError("No $bridgeName listener registered on this WebView")
    // The source origin is always the app-asset origin the renderer loads its HTML under; passing
    // isMainFrame = false lets a test imitate a message from a subframe.
    registered.listener.onPostMessage(
        webView,
        WebMessageCompat(json),
        Uri.parse("https://appassets.androidplatform.net"),
        isMainFrame,
        NoReplyProxy,
    )
    // Runs main-looper work the listener posted, so the caller can assert on its effects right
    // after this returns.
    idleMain()
}

/** Delivers a touch to [view]'s touch listener (the renderer records user activation there). */
internal fun touch(view: View) {
    // Only an ACTION_DOWN is sent, at (1, 1) with zero down and event times, and no ACTION_UP
    // follows.
    val down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
    // The listener is called directly rather than through view dispatch, so the event reaches it
    // even if the view is not laid out; a view with no touch listener fails the test.
    shadowOf(view).onTouchListener?.onTouch(view, down) ?: throw AssertionError("No touch listener on $view")
    // The event is returned to the pool once the synchronous call is done.
    down.recycle()
}

/**
 * Runs the tasks due on the main looper on the calling test thread.
 */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds (background work runs on real threads). */
internal fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // Polls: idle the main looper so work posted from other threads runs, test the condition, fail
    // once past the deadline, then sleep 10 ms. The condition is tested before the deadline check,
    // so with the default 15 000 ms a condition that first holds on the final round still passes.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Rewrites requests to [HOST] (https) to the stand-in server, the way tests reach it from https-only code. */
@OptIn(CXInternalTestingApi::class)
object StubMediaHostInterceptor : Interceptor {
    /**
     * Host used in rewritten ad markup; BASE_URL is its https form, which tests substitute for the
     * stub server's plain base URL.
     */
    const val HOST = "media.stub.test"
    const val BASE_URL = "https://$HOST"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.host != HOST) return chain.proceed(request)
        // The stub server's address is read on every request, so the rewrite follows wherever the
        // server is listening.
        val stub = SharedStubServer.server.baseUrl.toHttpUrl()
        val url = request.url.newBuilder().scheme("http").host(stub.host).port(stub.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}

/**
 * Installs [StubMediaHostInterceptor] through `CXDebugConfig.debugHttpInterceptors` before the
 * SDK's startup code builds its shared HTTP client, and points the SDK at the stand-in server.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
class RendererTestApplication : Application() {
    /**
     * attachBaseContext runs before Application.onCreate, so the interceptor and the stub address
     * are set before any code run later in startup builds its HTTP client.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        CXDebugConfig.debugHttpInterceptors = listOf(StubMediaHostInterceptor)
        SharedStubServer.pointSdkAtStub()
    }
}

/** Base for renderer tests that drive WebViews and activities under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = RendererTestApplication::class,
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class],
)
abstract class RendererRobolectricTest {
    /**
     * A getter, so it yields the application of the test that is running now.
     */
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val server get() = SharedStubServer.server

    @Before
    fun resetRendererTestState() {
        SharedStubServer.reset()
        ShadowWebViewCompat.reset()
        RendererAssets.ensureLoadable(context)
    }

    /** Finishes the page load the renderer started on [webView], as the WebView would. */
    protected fun finishPageLoad(webView: WebView) {
        // Waits until the renderer has actually called loadDataWithBaseURL, which can come after
        // background work. It then invokes onPageFinished on the client the renderer installed,
        // with the app-asset URL, as the WebView would once the page loaded.
        idleUntil("HTML load") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://appassets.androidplatform.net/")
    }

    /** Creates, starts and resumes the [activityClass] activity the code asked to start. */
    protected fun <T : Activity> launchStarted(activityClass: Class<T>): ActivityController<T> {
        val app = shadowOf(context as Application)
        var intent: Intent? = null
        idleUntil("${activityClass.simpleName} start") {
            // nextStartedActivity yields one recorded intent per call and null when none remain;
            // generateSequence stops at that null, so each poll drains every pending start and
            // keeps the first that names activityClass, discarding the others it pulled.
            intent = generateSequence { app.nextStartedActivity }
                .firstOrNull { it.component?.className == activityClass.name }
            intent != null
        }
        // setup() runs create, start, postCreate, resume and visible with the intent the code
        // under test sent, so its extras reach the activity.
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** A bid from the stand-in server's auction for [adUnitId]: its markup and creative type. */
    internal fun stubBid(adUnitId: String, format: String, w: Int = 0, h: Int = 0): Pair<String, CreativeType> {
        // Minimal auction request for one ad unit; a random id keeps each request distinct, and w
        // and h default to 0 for formats without a size.
        val body = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("load", JSONObject().put("adUnitId", adUnitId).put("format", format).put("w", w).put("h", h))
        val request = Request.Builder()
            .url(server.baseUrl + "/auction")
            .header("Authorization", "Bearer stub-app-key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A fresh OkHttpClient is used rather than the SDK's, so the call goes straight to the
        // plain base URL; any status other than 200 fails with that status in the message.
        val json = OkHttpClient().newCall(request).execute().use { response ->
            check(response.code == 200) { "auction answered ${response.code}" }
            JSONObject(response.body!!.string())
        }
        // Only the first bid of the first seatbid is used; a response with no bids throws here.
        val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
        // The creative_type string under ext.cloudx goes through CreativeType.from; a null result
        // means the SDK does not know the value and fails the test.
        val type = CreativeType.from(bid.getJSONObject("ext").getJSONObject("cloudx").getString("creative_type"))
            ?: error("unknown creative type")
        return bid.getString("adm") to type
    }
}

/**
 * The resource APK Robolectric reads here carries no assets; when the renderer's templates
 * cannot be opened from the context they are seeded from the build output (or the sources).
 */
internal object RendererAssets {
    fun ensureLoadable(context: Context) {
        seed(context, "cloudx_mraid.js", MraidJavaScriptAsset::class.java)
        seed(context, "cloudx_vast_video.html", VastVideoHtmlAsset::class.java)
    }

    private fun seed(context: Context, name: String, holder: Class<*>) {
        // Probes by opening and closing the asset; if it opens, the template is left alone.
        val readable = runCatching { context.assets.open(name).close() }.isSuccess
        if (readable) return
        // Prefers assets/<name> from the test classpath and falls back to src/main/assets relative
        // to the working directory; if neither exists the read throws and setup fails.
        val text = javaClass.classLoader?.getResourceAsStream("assets/$name")?.bufferedReader()?.use { it.readText() }
            ?: File("src/main/assets/$name").readText()
        // Sets the holder class's private static cachedTemplate field by reflection, which is why
        // isAccessible is set and the receiver is null.
        holder.getDeclaredField("cachedTemplate").apply { isAccessible = true }.set(null, text)
    }
}

/**
 * Keeps only the event name and reason of each track call; error domain, code and value are
 * dropped.
 */
internal class RecordingTelemetry : RendererTelemetry {
    val events: MutableList<Pair<String, String?>> = CopyOnWriteArrayList()
    override fun track(name: String, reason: String?, errorDomain: String?, errorCode: Int?, value: Long?) {
        events += name to reason
    }

    /**
     * A null reason matches any reason recorded for that name, and a non-null one must match
     * exactly; for example has("renderer_vast_error_code", "401") is true only after an event with
     * that reason.
     */
    fun has(name: String, reason: String? = null) = events.any { it.first == name && (reason == null || it.second == reason) }
}

/**
 * Empty parameter object passed to load().
 */
internal object NoLoadParams : CloudXAdapterLoadParams

internal object NoShowParams : CloudXAdapterShowParams {
    /**
     * Reading activity throws, so a test fails loudly if a renderer adapter ever asks for it.
     */
    override val activity: Activity get() = throw UnsupportedOperationException("renderer adapters do not use it")
}

/** Records adapter callbacks in order; [adView], [interstitial] and [rewarded] are the listeners. */
internal class RecordingAdapterListener {
    /**
     * One entry per callback in arrival order; tests compare it against full sequences such as
     * [loaded, displayed, clicked, hidden].
     */
    val calls: MutableList<String> = CopyOnWriteArrayList()
    var loadedView: View? = null
    var error: CloudXError? = null
    var reward: CloudXReward? = null

    /**
     * Only this listener records a view, since onAdLoaded receives one only for ad views.
     */
    val adView = object : CloudXAdViewAdapterListener {
        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            loadedView = view
            calls += "loaded"
        }
        override fun onAdDisplayed(extraInfo: Bundle?) { calls += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { calls += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { calls += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { calls += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = recordError(error)
    }

    val interstitial = object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) { calls += "loaded" }
        override fun onAdDisplayed(extraInfo: Bundle?) { calls += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { calls += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { calls += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { calls += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = recordError(error)
    }

    val rewarded = object : CloudXRewardedAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) { calls += "loaded" }
        override fun onAdDisplayed(extraInfo: Bundle?) { calls += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { calls += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { calls += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { calls += "hidden" }
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            // The qualifier is needed because the parameter named reward shadows the property.
            this@RecordingAdapterListener.reward = reward
            calls += "rewarded"
        }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = recordError(error)
    }

    /**
     * Shared by all three listeners: it stores the latest error and records the call in order with
     * the others.
     */
    private fun recordError(error: CloudXError) {
        this.error = error
        calls += "error"
    }
}
