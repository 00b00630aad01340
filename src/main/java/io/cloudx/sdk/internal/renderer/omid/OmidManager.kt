package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import android.os.Looper
import com.iab.omid.library.cloudxio.Omid
import com.iab.omid.library.cloudxio.ScriptInjector
import com.iab.omid.library.cloudxio.adsession.Partner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlin.text.Charsets

/**
 * Single entry point for OMID: [activateIfNeeded], [partner], and HTML injection via [injectOmidJsIntoHtml].
 *
 * Usually obtained via [instance] (holds application [appContext] only).
 */
class OmidManager(
    private val appContext: Context
) {
    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    @Volatile
    private var cachedPartner: Partner? = null

    @Volatile
    private var cachedJs: String? = null

    /**
     * OMID partner for ad sessions. Lazily created and cached; null when creation fails.
     */
    fun partner(): Partner? {
        cachedPartner?.let { return it }
        return synchronized(this) {
            // Re-read under the lock so two threads racing past the volatile check create only one
            // Partner. A failed creation caches nothing, so every later call retries.
            cachedPartner ?: try {
                Partner.createPartner("Cloudxio", "4.7.0").also { cachedPartner = it }
            } catch (e: Exception) {
                logger.e("[OMID] Partner creation failed", e)
                null
            }
        }
    }

    /**
     * OMID JavaScript content bundled in assets as omsdk_v1.js for HTML injection.
     * Lazily read on first successful access and cached. Null when the asset is
     * missing, unreadable, or empty.
     */
    fun omidJavaScript(): String? {
        cachedJs?.let { return it }
        return synchronized(this) {
            // Same double-check as partner(). An empty asset is treated like a missing one: it is
            // not cached, so each call reopens and rereads the asset.
            cachedJs ?: try {
                appContext.assets.open("omsdk_v1.js")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                    .takeIf { it.isNotEmpty() }
                    ?.also { cachedJs = it }
            } catch (e: Exception) {
                logger.e("[OMID] Failed to load omsdk_v1.js from assets", e)
                null
            }
        }
    }

    /**
     * Activates the OMID service if it is not active yet.
     *
     * Idempotent once active: returns early if OMID is already active.
     *
     * Must only be called from the main thread.
     *
     * @return true when OMID is active after this call (already active or activated now).
     */
    fun activateIfNeeded(): Boolean {
        if (Omid.isActive()) return true
        // Omid.activate needs the main thread, so a call from any other thread reports failure
        // rather than activating; a later call from the main thread can still succeed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            logger.e("[OMID] activateIfNeeded() called off main thread — cannot activate; skipping OMID")
            return false
        }
        return try {
            com.iab.omid.library.cloudxio.Omid.activate(appContext)
            // Re-check after activate instead of assuming success, because activate may return
            // without the service becoming active.
            com.iab.omid.library.cloudxio.Omid.isActive()
        } catch (e: Exception) {
            logger.e("[OMID] Activation threw unexpected exception", e)
            false
        }
    }

    /**
     * Prepares HTML for loading in the WebView.
     *
     * Ensures OMID is activated (see [activateIfNeeded]); if activation
     * fails, returns [html] unchanged with [OmidHtml.injected] false. When active, injects
     * SDK-provided omsdk_v1.js via [ScriptInjector.injectScriptContentIntoHtml].
     */
    fun injectOmidJsIntoHtml(html: String): OmidHtml {
        // Activation must come first: injection runs only once OMID is active. Every failure path
        // below returns the original html with injected false, so the caller can always load
        // something.
        if (!activateIfNeeded()) {
            logger.w("[OMID] Activation failed; loading HTML without OMID JS")
            return OmidHtml(html = html, injected = false)
        }
        val js = omidJavaScript()
        if (js.isNullOrEmpty()) {
            logger.w("[OMID] JS resource missing; loading HTML without OMID JS")
            return OmidHtml(html = html, injected = false)
        }
        return try {
            // A null result means the script could not be placed in this html; that case falls
            // back the same way as a thrown exception.
            val injected = ScriptInjector.injectScriptContentIntoHtml(js, html)
            if (injected != null) {
                OmidHtml(html = injected, injected = true)
            } else {
                logger.w("[OMID] ScriptInjector returned null; loading HTML without OMID JS")
                OmidHtml(html = html, injected = false)
            }
        } catch (e: Exception) {
            logger.w("[OMID] Script injection failed; loading HTML without OMID JS", e)
            OmidHtml(html = html, injected = false)
        }
    }

    companion object {
        private const val TAG = "OmidManager"

        @Volatile
        private var instance: OmidManager? = null

        fun instance(context: Context): OmidManager {
            // Fast path
            instance?.let { return it }

            // Lock-slow path
            synchronized(OmidManager::class.java) {
                // Double-checked lock
                val doubleCheckedLockInstance = instance
                // A second thread that waited on the lock returns the instance the first thread
                // built instead of creating another.
                if (doubleCheckedLockInstance != null) {
                    return doubleCheckedLockInstance
                }

                // Only the application context is kept, so the process-wide singleton never holds
                // on to an Activity passed in by the caller.
                val appContext = context.applicationContext
                return OmidManager(appContext).also { instance = it }
            }
        }
    }
}
