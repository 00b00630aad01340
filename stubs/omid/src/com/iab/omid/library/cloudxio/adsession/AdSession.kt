// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

import android.view.View
import java.lang.ref.WeakReference

/** In-memory session: records its view, obstructions, state and every event it is sent. */
abstract class AdSession {
    abstract fun start()
    abstract fun finish()
    abstract fun registerAdView(adView: View?)
    abstract fun error(errorType: ErrorType, message: String)
    abstract fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?)
    abstract fun removeFriendlyObstruction(view: View)
    abstract fun removeAllFriendlyObstructions()
    abstract fun getAdSessionId(): String

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(com.iab.omid.library.cloudxio.Omid.isActive()) { "Method called before OM SDK activation" }
            return RecordingAdSession(configuration, context)
        }
    }
}

class RecordingAdSession internal constructor(
    val configuration: AdSessionConfiguration,
    val context: AdSessionContext,
) : AdSession() {
    private val id = java.util.UUID.randomUUID().toString()
    private var adView: WeakReference<View>? = null
    /**
     * Every recorded event is kept here for tests to read; the real OM SDK session offers no such
     * list.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val obstructions: MutableList<View> = mutableListOf()
    var isStarted: Boolean = false
        private set
    var isFinished: Boolean = false
        private set

    internal fun record(event: String) {
        check(isStarted && !isFinished) { "AdSession is not started or already finished" }
        events += event
    }

    override fun start() {
        if (isStarted || isFinished) return
        isStarted = true
    }

    override fun finish() {
        if (isFinished) return
        isFinished = true
        obstructions.clear()
    }

    override fun registerAdView(adView: View?) {
        if (isFinished) return
        this.adView = adView?.let { WeakReference(it) }
    }

    override fun error(errorType: ErrorType, message: String) {
        record("error:$errorType")
    }

    override fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        if (isFinished) return
        if (obstructions.none { it === view }) obstructions += view
    }

    override fun removeFriendlyObstruction(view: View) {
        obstructions.removeAll { it === view }
    }

    override fun removeAllFriendlyObstructions() {
        obstructions.clear()
    }

    override fun getAdSessionId(): String = id
}
