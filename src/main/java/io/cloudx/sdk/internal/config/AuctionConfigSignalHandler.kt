package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Handles config envelopes carried in auction responses.
 * The auction response body's envelope is parsed via [parseConfigEnvelope] and,
 * if present, the [Config] is rebuilt via [jsonToConfig] and handed to
 * [ConfigStore.applyCandidate] under [ApplySource.AuctionEnvelope].
 *
 * A malformed envelope or an unparseable config is reported through
 * [reportMalformed] and dropped.
 *
 * When [enabled]`()` is `false` the body is ignored before any parsing. The gate
 * is evaluated on every call.
 *
 * Each signal is processed on [scope], so the caller's thread is not blocked.
 */
internal class AuctionConfigSignalHandler(
    private val store: ConfigStore,
    /** Receives a message and an optional detail when an envelope is ignored. */
    private val reportMalformed: (message: String, body: String?) -> Unit,
    /** Enabled-gate; defaults to reading [ConfigStore.inSessionConfigApplyEnabled]
     *  on each call. */
    private val enabled: () -> Boolean = { store.inSessionConfigApplyEnabled },
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AuctionConfigSignal"),
) : AuctionConfigSignalSink {

    override fun onAuctionResponse(body: String) {
        // The gate is read before launching, so a disabled handler never dispatches work or
        // touches the body.
        if (!enabled()) return
        // Launching returns at once; responses that arrive close together may be handled
        // concurrently and in any order, with ordering left to the store and revision.
        scope.launch { handle(body) }
    }

    /** Cancels the private [scope] so no further envelope work is dispatched. */
    fun cancel() {
        // After cancel, later launches on this scope do not run, so signals are silently dropped.
        scope.cancel()
    }

    /** Parses [body] and applies its config envelope, if any. */
    internal suspend fun handle(body: String) {
        // An empty body carries no envelope, so it is neither parsed nor reported.
        if (body.isEmpty()) return
        when (val envelope = parseConfigEnvelope(body)) {
            is EnvelopeParse.Present -> applyEnvelope(envelope)
            is EnvelopeParse.Malformed ->
                reportMalformed("Config envelope ignored: ${envelope.reason}", null)
            // A response without an envelope is normal and is not reported.
            EnvelopeParse.Absent -> Unit
        }
    }

    private suspend fun applyEnvelope(envelope: EnvelopeParse.Present) {
        when (val parsed = jsonToConfig(envelope.configJson)) {
            is CXResult.Success -> {
                // The store is given the envelope's own JSON text rather than whatever the parsed
                // config held, so what gets persisted matches what the server sent.
                val config = parsed.value.copy(rawJson = envelope.configJson)
                store.applyCandidate(config, envelope.revision, ApplySource.AuctionEnvelope)
            }
            is CXResult.Failure -> reportMalformed(
                "Config envelope ignored: resolved_config_unparseable",
                parsed.error.message,
            )
        }
    }
}
