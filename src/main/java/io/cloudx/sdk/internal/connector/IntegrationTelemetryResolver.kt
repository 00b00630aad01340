package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque

/**
 * Attaches integration telemetry bridges found in the app, so that their events are
 * reported through the event telemetry tracker under the bridge's own `source`.
 */
internal object IntegrationTelemetryResolver {

    /**
     * Attach token passed to a bridge's `attach` method; it is a handshake marker, not a
     * credential.
     */
    private const val SECRET = "cx-integration-bridge-v1"

    private val logger = CXLogger.forComponent("IntegrationTelemetryResolver")

    data class Candidate(val className: String, val source: String)

    val DEFAULT_CANDIDATES: List<Candidate> = listOf(
        Candidate("io.cloudx.integration.gam.internal.GamTelemetryBridge", "integration-gam-prebid"),
    )

    /**
     * Loads every candidate bridge present in the app and attaches it through reflection.
     * Events the bridge emits during attach are buffered and replayed once it accepts.
     */
    fun resolveAndAttach(
        tracker: EventTelemetryTracker,
        candidates: List<Candidate> = DEFAULT_CANDIDATES,
    ) {
        for ((className, source) in candidates) {
            val bridge = AdapterObjectLoader.load(className, logger) ?: continue
            // Each candidate gets its own gate, so a declining bridge cannot leak buffered events
            // into another bridge's stream.
            val gate = DrainGate(source, tracker)
            val drain = { event: String, payloadJson: String -> gate.drain(event, payloadJson) }
            val attached = runCatching {
                // The bridge is called reflectively by method name and signature; a missing or
                // mismatched attach method fails here and counts as declined.
                bridge.javaClass.getMethod("attach", String::class.java, Function2::class.java)
                    .invoke(bridge, SECRET, drain) as? Boolean
            }.getOrElse {
                // Cancellation is rethrown rather than being treated as a declined attach.
                if (it is CancellationException) throw it
                logger.e("Bridge attach failed for $className", it)
                false
            } ?: false
            if (attached) {
                gate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: $className")
            } else {
                gate.discard()
                logger.d("Integration telemetry bridge declined attach: $className")
            }
        }
    }

    /**
     * Forwards bridge events to the tracker. Until the gate is enabled, events are kept in a
     * bounded buffer and replayed in order by [enableAndReplay]; events past the bound are
     * dropped. The tracker is held weakly, so events arriving after it was collected are
     * dropped with a one-time warning.
     */
    private class DrainGate(private val source: String, tracker: EventTelemetryTracker) {

        private val trackerRef: WeakReference<EventTelemetryTracker> = WeakReference(tracker)
        private val lock = Any()
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()

        @Volatile
        private var enabled = false
        private var warnedOnOverflow = false
        private var warnedOnCollectedTracker = false

        private fun emit(event: String, payloadJson: String) {
            val tracker = trackerRef.get()
            if (tracker != null) {
                tracker.trackIntegrationEvent(source, event, payloadJson)
                return
            }
            // Warn only once about a collected tracker.
            val warn = synchronized(lock) {
                if (warnedOnCollectedTracker) false else { warnedOnCollectedTracker = true; true }
            }
            if (warn) {
                logger.w(
                    "Dropping integration telemetry from $source: the drain outlived the tracker " +
                        "it was attached to (SDK re-initialized or deinitialized)",
                )
            }
        }

        fun drain(event: String, payloadJson: String) {
            // Fast path without the lock once enabled; the flag is volatile so other threads see
            // it after replay finishes.
            if (enabled) {
                emit(event, payloadJson)
                return
            }
            val replayNow = synchronized(lock) {
                // With no buffer the gate is either enabled or discarded; the enabled flag read
                // under the lock decides whether this event is emitted.
                val buffer = pending ?: return@synchronized enabled
                if (buffer.size >= MAX_BUFFERED) {
                    // Warn once, not per event.
                    if (!warnedOnOverflow) {
                        warnedOnOverflow = true
                        logger.w(
                            "Buffer full at $MAX_BUFFERED pre-attach events from $source; " +
                                "dropping further events until the backlog replay completes",
                        )
                    }
                    // Returns from drain itself, dropping the event without emitting it.
                    return
                }
                buffer.addLast(event to payloadJson)
                false
            }
            // Without a buffer the event is emitted only if the gate has been enabled;
            // a discarded gate drops it.
            if (replayNow) emit(event, payloadJson)
        }

        fun enableAndReplay() {
            while (true) {
                val entry = synchronized(lock) {
                    // A discarded or already replayed gate has no buffer, so a second call returns
                    // immediately.
                    val buffer = pending ?: return
                    if (buffer.isEmpty()) {
                        // The buffer is cleared and the gate enabled under the same lock as the
                        // last empty check, so an event drained concurrently is either queued and
                        // replayed here or emitted directly, never lost or reordered before the
                        // backlog.
                        pending = null
                        enabled = true
                        return
                    }
                    buffer.removeFirst()
                }
                // Emitting outside the lock keeps tracker calls from blocking concurrent drains;
                // entries leave in insertion order.
                emit(entry.first, entry.second)
            }
        }

        /**
         * Dropping the buffer also drops every event drained later, because drain then sees no
         * buffer and a disabled gate.
         */
        fun discard() = synchronized(lock) { pending = null }

        private companion object {
            const val MAX_BUFFERED = 64
        }
    }
}
