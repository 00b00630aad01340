/*
 * Validates JSON messages posted from the VAST player script and turns them into typed
 * VastBridgeHandler calls. postMessage runs size, parse, event-presence and whitelist checks on
 * the calling thread, logging and tracking each rejection. It then posts the parsed object to
 * mainHandler, so dispatchEvent and every handler call run on that handler's looper, which is the
 * main looper by default. Numeric fields are read through optNumber and converted from seconds to
 * Duration.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * JS-to-Kotlin bridge for VAST player events.
 *
 * - Payloads exceeding [MAX_BRIDGE_MESSAGE_LENGTH] (16 KB) are rejected. Non-ASCII creative text can make
 *   character and UTF-8 byte counts diverge, so both limits are checked.
 * - Unknown event types are filtered using [SUPPORTED_EVENTS] whitelist.
 * - Malformed JSON is caught and dropped; it never propagates to callers.
 */
internal class VastBridge(
    private val handler: VastBridgeHandler,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("VastBridge")

    /** Handle an incoming message from JavaScript. */
    fun postMessage(jsonString: String) {
        // Both counts are checked. For example, 6,000 characters that each take three UTF-8 bytes
        // pass the length test but give 18,000 bytes, which exceeds 16,384, so the message is
        // rejected.
        if (
            jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH ||
            jsonString.toByteArray(Charsets.UTF_8).size > MAX_BRIDGE_MESSAGE_LENGTH
        ) {
            logger.w("VAST bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH bytes")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        val json = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            logger.e("Failed to parse VAST bridge message (${jsonString.length} chars)", e)
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // An event field that is absent or not a string becomes empty and is rejected below, in
        // the same way as a blank name.
        val event = json.opt("event") as? String ?: ""
        if (event.isBlank()) {
            logger.e("VAST bridge message missing event")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // Unknown events are dropped without telemetry, and only their length is logged, not their
        // text.
        if (event !in SUPPORTED_EVENTS) {
            logger.d("Dropping unknown VAST bridge event (${event.length} chars)")
            return
        }

        mainHandler.post {
            dispatchEvent(event, json)
        }
    }

    private fun dispatchEvent(event: String, json: JSONObject) {
        when (event) {
            EVENT_DURATION_KNOWN -> {
                // A missing or non-numeric duration skips the call; a value of 12.5 becomes a
                // 12.5-second Duration.
                val seconds = json.optNumber("duration") ?: return
                handler.onDurationKnown(seconds.toDuration(DurationUnit.SECONDS))
            }

            EVENT_PLAYING -> handler.onPlaying()

            EVENT_TIME_UPDATE -> {
                val pos = json.optNumber("position") ?: return
                // Position is required, but a missing duration is passed on as zero.
                val dur = json.optNumber("duration") ?: 0.0
                handler.onTimeUpdate(
                    position = pos.toDuration(DurationUnit.SECONDS),
                    duration = dur.toDuration(DurationUnit.SECONDS),
                )
            }

            EVENT_ENDED -> handler.onEnded()

            EVENT_PAUSE -> handler.onPause()

            EVENT_VOLUME_CHANGE -> {
                // A missing volume defaults to 1.0 and a missing muted flag to false.
                val volume = json.optNumber("volume") ?: 1.0
                handler.onVolumeChange(
                    volume = volume,
                    muted = json.optBoolean("muted", false),
                )
            }

            EVENT_BUFFER_START -> handler.onBufferingStart()

            EVENT_BUFFER_FINISH -> handler.onBufferingFinish()

            EVENT_ERROR -> {
                // A non-numeric code becomes null and a numeric one is truncated, so 3.7 gives 3;
                // a missing message becomes an empty string.
                handler.onVideoError(
                    code = (json.opt("code") as? Number)?.toInt(),
                    message = json.opt("message") as? String ?: "",
                )
            }

            else -> logger.e("VAST bridge event missing a dispatch branch: $event")
        }
    }

    /**
     * Any JSON number, integer or decimal, is widened to Double. A numeric string such as "5" is
     * not a Number and yields null.
     */
    private fun JSONObject.optNumber(key: String): Double? {
        return (opt(key) as? Number)?.toDouble()
    }

    companion object {
        const val NAME = "CloudXVASTBridge"

        @VisibleForTesting
        internal const val MAX_BRIDGE_MESSAGE_LENGTH = 16_384

        const val EVENT_DURATION_KNOWN = "durationKnown"
        const val EVENT_PLAYING = "playing"
        const val EVENT_TIME_UPDATE = "timeupdate"
        const val EVENT_ENDED = "ended"
        const val EVENT_PAUSE = "pause"
        const val EVENT_VOLUME_CHANGE = "volumechange"
        const val EVENT_BUFFER_START = "bufferstart"
        const val EVENT_BUFFER_FINISH = "bufferfinish"
        const val EVENT_ERROR = "error"

        /** Whitelist of event names accepted from JavaScript. */
        private val SUPPORTED_EVENTS = setOf(
            EVENT_DURATION_KNOWN,
            EVENT_PLAYING,
            EVENT_TIME_UPDATE,
            EVENT_ENDED,
            EVENT_PAUSE,
            EVENT_VOLUME_CHANGE,
            EVENT_BUFFER_START,
            EVENT_BUFFER_FINISH,
            EVENT_ERROR,
        )
    }
}
