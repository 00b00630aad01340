/*
 * Receives playback events from the video page and keeps the started, paused, completed, muted and
 * volume state that decides which VAST trackers, OMID calls and Listener callbacks each event may
 * trigger. Duration starts from the cached probe and is only filled from page reports while it is
 * still unknown. Position follows time updates and feeds the macro values sent with every tracker.
 * Once playback has ended or failed, completed blocks all later playing, time, pause and error
 * events. The host sets the OMID session, and fires impression, click, skip and close itself.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Turns the video page's bridge events into VAST tracking (start, quartiles, complete, pause /
 * resume, mute / unmute, progress, error), OMID media events and [Listener] callbacks.
 * Every tracking event fires at most once (the [VastEventTracker] dedupes).
 */
internal class VastPlaybackCoordinator(
    private val ad: VastAd,
    private val assetUri: String,
    muted: Boolean,
    private val eventTracker: VastEventTracker,
    private val telemetry: RendererTelemetry,
    cachedDuration: Duration?,
    private val listener: Listener,
) : VastBridgeHandler {

    /**
     * All callbacks are made from the bridge methods below, after the matching trackers and OMID
     * calls.
     */
    interface Listener {
        fun onPlaybackStarted()
        fun onPlaybackPaused()
        fun onPlaybackResumed()
        fun onPlaybackCompleted()
        fun onPlaybackPositionChanged(position: Duration, duration: Duration)
        fun onPlaybackError(code: Int?, message: String)
        fun onDurationKnown(duration: Duration)
    }

    /** Media duration: the probed one when known, else what the page reported; ZERO until known. */
    var duration: Duration = cachedDuration ?: Duration.ZERO
        private set

    /** Last playhead position the page reported. */
    var position: Duration = Duration.ZERO
        private set

    private var omidSession: OmidAdSession? = null
    private var started = false
    private var paused = false
    private var completed = false
    private var muted = muted
    /**
     * OMID volume is kept in 0.0 to 1.0, with 0.0 standing for muted.
     */
    private var volume = if (muted) 0.0 else 1.0

    fun setOmidSession(session: OmidAdSession?) {
        omidSession = session
    }

    /**
     * The current position is passed both in the first slot and in the last slot.
     */
    private fun macros(): VastMacroValues = VastMacroValues(position, assetUri, null, position)

    private fun fire(event: VastTrackingEvent) {
        eventTracker.fireTrackingEvent(event, ad.linear.trackingEvents[event].orEmpty(), macros())
    }

    fun fireImpression() {
        eventTracker.fireImpressions(ad.impressionUrls, macros())
        eventTracker.fireViewableImpressions(ad.viewableImpressionUrls, macros())
    }

    fun fireSkip() {
        fire(VastTrackingEvent.SKIP)
        // The skip tracker is sent even if the session is null. OMID is told only when a session
        // is set.
        omidSession?.videoSkipped()
    }

    fun fireClose() {
        fire(VastTrackingEvent.CLOSE_LINEAR)
    }

    fun fireClickTrackings() {
        eventTracker.fireClickTrackings(ad.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /** Tracks each quartile / complete event that had trackers but was never reached. */
    fun reportUnfiredEvents() {
        for (event in QUARTILE_EVENTS) {
            // Events the ad has no trackers for are never reported, so an ad without a complete
            // tracker is not flagged.
            if (ad.linear.trackingEvents[event].isNullOrEmpty()) continue
            if (!eventTracker.wasRequested(event.xmlName)) {
                telemetry.track("renderer_vast_event_unfired", event.xmlName)
            }
        }
    }

    override fun onDurationKnown(duration: Duration) {
        // Zero or negative values are ignored, so a page that reports 0 before metadata loads
        // changes nothing.
        if (!duration.isPositive()) return
        // A probed duration from the cached file is kept; the page's value only fills a gap.
        if (!this.duration.isPositive()) {
            this.duration = duration
        }
        // The listener always gets the kept value: cached 30 s with a page report of 29.9 s leaves
        // 30 s and reports 30 s.
        listener.onDurationKnown(this.duration)
    }

    override fun onPlaying() {
        if (completed) return
        if (!started) {
            started = true
            // On the first play, creativeView and start are fired in that order. OMID gets the
            // duration in seconds, which is 0 if the duration is still unknown.
            fire(VastTrackingEvent.CREATIVE_VIEW)
            fire(VastTrackingEvent.START)
            omidSession?.videoStart(duration.toFloatSeconds(), volume.toFloat())
            listener.onPlaybackStarted()
        } else if (paused) {
            paused = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    override fun onTimeUpdate(position: Duration, duration: Duration) {
        if (completed) return
        this.position = position
        // This fills a still-unknown duration, but a positive one is never replaced.
        if (!this.duration.isPositive() && duration.isPositive()) {
            this.duration = duration
            listener.onDurationKnown(duration)
        }
        val total = this.duration
        if (total.isPositive()) {
            // With a 20 s duration and the playhead at 11 s the fraction is 0.55, so the first
            // quartile and the midpoint fire.
            val fraction = position / total
            if (fraction >= 0.25) fireQuartile(VastTrackingEvent.FIRST_QUARTILE) { it.videoFirstQuartile() }
            if (fraction >= 0.5) fireQuartile(VastTrackingEvent.MIDPOINT) { it.videoMidpoint() }
            if (fraction >= 0.75) fireQuartile(VastTrackingEvent.THIRD_QUARTILE) { it.videoThirdQuartile() }
        }
        for (progress in ad.linear.progressEvents) {
            val offset = when (val o = progress.offset) {
                is VastSkipOffset.Time -> o.offset
                is VastSkipOffset.Percent -> if (total.isPositive()) total * (o.percent / 100.0) else continue
            }
            if (position >= offset) {
                // fireProgress is called on every update at or past the offset, not only on the
                // first one.
                eventTracker.fireProgress(progress.urls, macros())
            }
        }
        listener.onPlaybackPositionChanged(position, total)
    }

    private val quartilesFired = mutableSetOf<VastTrackingEvent>()

    private inline fun fireQuartile(event: VastTrackingEvent, omid: (OmidAdSession) -> Unit) {
        // The set keeps each quartile to a single firing, whether it comes from a time update or
        // from onEnded.
        if (!quartilesFired.add(event)) return
        fire(event)
        omidSession?.let(omid)
    }

    override fun onEnded() {
        if (completed) return
        completed = true
        // The position is moved to the full duration, so the complete tracker's macros carry the
        // end time.
        if (duration.isPositive()) position = duration
        // Quartiles never reached by time updates, for example when updates were sparse, are fired
        // in order before complete.
        fireQuartile(VastTrackingEvent.FIRST_QUARTILE) { it.videoFirstQuartile() }
        fireQuartile(VastTrackingEvent.MIDPOINT) { it.videoMidpoint() }
        fireQuartile(VastTrackingEvent.THIRD_QUARTILE) { it.videoThirdQuartile() }
        fire(VastTrackingEvent.COMPLETE)
        omidSession?.videoComplete()
        listener.onPlaybackCompleted()
    }

    override fun onPause() {
        // The page also sends pause at the very end of the media; that is not a user pause.
        if (!started || completed || paused) return
        paused = true
        fire(VastTrackingEvent.PAUSE)
        omidSession?.videoPause()
        listener.onPlaybackPaused()
    }

    override fun onVolumeChange(volume: Double, muted: Boolean) {
        val effective = if (muted) 0.0 else volume.coerceIn(0.0, 1.0)
        // Mute and unmute fire only when the flag flips, so a volume change alone sends no VAST
        // tracker.
        if (muted != this.muted) {
            this.muted = muted
            fire(if (muted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
        // muted true gives 0.0, and a volume of 1.5 is clamped to 1.0. OMID is told only when the
        // effective value changes.
        if (effective != this.volume) {
            this.volume = effective
            omidSession?.videoVolumeChange(effective.toFloat())
        }
    }

    override fun onBufferingStart() {
        omidSession?.videoBufferStart()
    }

    override fun onBufferingFinish() {
        omidSession?.videoBufferFinish()
    }

    override fun onVideoError(code: Int?, message: String) {
        if (completed) return
        // Marking the ad completed here stops all later time, ended, pause and error events from
        // firing trackers.
        completed = true
        // MediaError codes 3 (decode) and 4 (unsupported source) map to VAST 405, others to 400.
        val vastCode = if (code == 3 || code == 4) 405 else 400
        eventTracker.fireError(ad.errorUrls, vastCode, assetUri)
        omidSession?.reportVideoError(message)
        listener.onPlaybackError(code, message)
    }

    private fun Duration.toFloatSeconds(): Float = toDouble(DurationUnit.SECONDS).toFloat()

    private companion object {
        val QUARTILE_EVENTS = listOf(
            VastTrackingEvent.START,
            VastTrackingEvent.FIRST_QUARTILE,
            VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE,
            VastTrackingEvent.COMPLETE,
        )
    }
}
