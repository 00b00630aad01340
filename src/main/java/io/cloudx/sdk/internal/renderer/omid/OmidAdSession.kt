package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.ErrorType
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.cloudxio.adsession.media.InteractionType
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import com.iab.omid.library.cloudxio.adsession.media.PlayerState
import com.iab.omid.library.cloudxio.adsession.media.Position
import com.iab.omid.library.cloudxio.adsession.media.VastProperties
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Wraps an OMID [AdSession] + matching [AdEvents] (and optionally [MediaEvents]) and forwards
 * signals to them, swallowing and reporting any exceptions they throw.
 *
 * ## Idempotency
 *
 * `loaded()` is attempted at most once per session, and the impression is emitted at most once
 * successfully. A failing media event is logged and reported once per event name; other media
 * events keep being forwarded. After [finish] every call is a no-op.
 *
 * @property session Enclosing OMID ad session.
 * @property adEvents The [AdEvents] emitter for this session.
 * @property telemetry Sink for forwarding-failure metrics.
 * @property mediaEvents Optional [MediaEvents] emitter for video renderers.
 */
internal class OmidAdSession(
    private val session: AdSession,
    private val adEvents: AdEvents,
    private val telemetry: RendererTelemetry,
    private val mediaEvents: MediaEvents? = null,
) {

    /**
     * Plain fields with no synchronization; the at-most-once guarantees hold only if all calls
     * come from one thread.
     */
    private var loadedFired = false
    private var impressionFired = false
    private var finished = false
    private val failedMediaEvents = mutableSetOf<String>()

    /** Emit `AdEvents.loaded()` with VAST properties. Attempted at most once. */
    fun markLoaded(isSkippable: Boolean, skipOffsetSeconds: Float) {
        if (finished || loadedFired) return
        // Set before the call, so a throwing loaded() is never retried; impressions differ and
        // stay open to retry.
        loadedFired = true
        try {
            val props = if (isSkippable) {
                // The second argument is the autoplay flag; both branches report autoplayed,
                // standalone media.
                VastProperties.createVastPropertiesForSkippableMedia(
                    skipOffsetSeconds,
                    true,
                    Position.STANDALONE,
                )
            } else {
                VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
            }
            adEvents.loaded(props)
        } catch (e: Exception) {
            logger.w("[OMID] loaded(vastProperties) event warning: ${e.message}")
        }
    }

    /** Emit `AdEvents.impressionOccurred()`. Idempotent. */
    fun fireImpression() {
        if (finished || impressionFired) return
        try {
            adEvents.impressionOccurred()
            // Set only after the call returns, so a throwing impressionOccurred() can be tried
            // again on a later call.
            impressionFired = true
        } catch (e: Exception) {
            logger.w("[OMID] impressionOccurred() threw", e)
            telemetry.track("method_renderer_omid_impression_fire_failure")
        }
    }

    fun videoStart(durationSeconds: Float, volume: Float) =
        forwardMediaEvent("start") { it.start(durationSeconds, volume) }

    fun videoFirstQuartile() = forwardMediaEvent("firstQuartile") { it.firstQuartile() }
    fun videoMidpoint() = forwardMediaEvent("midpoint") { it.midpoint() }
    fun videoThirdQuartile() = forwardMediaEvent("thirdQuartile") { it.thirdQuartile() }
    fun videoComplete() = forwardMediaEvent("complete") { it.complete() }
    fun videoPause() = forwardMediaEvent("pause") { it.pause() }
    fun videoResume() = forwardMediaEvent("resume") { it.resume() }
    fun videoBufferStart() = forwardMediaEvent("bufferStart") { it.bufferStart() }
    fun videoBufferFinish() = forwardMediaEvent("bufferFinish") { it.bufferFinish() }
    fun videoSkipped() = forwardMediaEvent("skipped") { it.skipped() }
    fun videoVolumeChange(volume: Float) =
        forwardMediaEvent("volumeChange") { it.volumeChange(volume) }
    fun videoClick() = forwardMediaEvent("adUserInteraction") {
        it.adUserInteraction(InteractionType.CLICK)
    }
    fun videoFullscreen() = forwardMediaEvent("playerStateChange") {
        it.playerStateChange(PlayerState.FULLSCREEN)
    }
    /**
     * Shares the "playerStateChange" name with videoFullscreen, so once either throws, failures of
     * the other are no longer logged.
     */
    fun videoNormal() = forwardMediaEvent("playerStateChange") {
        it.playerStateChange(PlayerState.NORMAL)
    }

    private inline fun forwardMediaEvent(name: String, block: (MediaEvents) -> Unit) {
        if (finished) return
        // Sessions built without MediaEvents drop every video signal here without logging or
        // telemetry.
        val media = mediaEvents ?: return
        try {
            block(media)
        } catch (e: Exception) {
            // Log and report each failing event name only once.
            if (failedMediaEvents.add(name)) {
                logger.w("[OMID] MediaEvents.$name threw", e)
                telemetry.track("method_renderer_omid_media_events_failed", name)
            }
        }
    }

    /** Report a video-playback error to the session. */
    fun reportVideoError(message: String) {
        if (finished) return
        try {
            session.error(ErrorType.VIDEO, message)
        } catch (e: Exception) {
            logger.w("[OMID] session.error() threw", e)
            // Reported under the media-events metric with "error" as its name, but unlike
            // forwardMediaEvent it reports on every failure.
            telemetry.track("method_renderer_omid_media_events_failed", "error")
        }
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        if (finished) return
        try {
            session.addFriendlyObstruction(view, purpose, reason)
        } catch (e: Exception) {
            // Obstruction failures are only logged, never sent to telemetry.
            logger.w("[OMID] addFriendlyObstruction threw", e)
        }
    }

    fun removeAllFriendlyObstructions() {
        if (finished) return
        try {
            session.removeAllFriendlyObstructions()
        } catch (e: Exception) {
            logger.w("[OMID] removeAllFriendlyObstructions threw", e)
        }
    }

    fun finish() {
        if (finished) return
        // Marked before session.finish() so a throwing finish still turns every later call into a
        // no-op and finish is not retried.
        finished = true
        try {
            session.finish()
        } catch (e: Exception) {
            logger.w("[OMID] session.finish() threw", e)
        }
    }

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("OmidAdSession")
    }
}
