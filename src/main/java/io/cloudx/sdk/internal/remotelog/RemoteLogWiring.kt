package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig

/**
 * Wires a remote-log tracker and the [RemoteLogHandler] that forwards logs to it.
 * [trackerFactory] and the handler registration functions are injected.
 *
 * Driven by [sync]. [sync] is idempotent — repeated calls with unchanged inputs do not tear the
 * handler/tracker down and rebuild them. [stop] is terminal: once stopped, later [sync] calls
 * do nothing.
 */
internal class RemoteLogWiring(
    /** Builds the remote-log tracker; receives the endpoint URL, the config payload and the logs config. */
    private val trackerFactory: (endpointUrl: String, configPayload: String, logsConfig: TelemetryLogsConfig) -> RemoteLogTelemetryTracker,

    /** Registers the handler on the SDK-wide CXLogger. */
    private val addHandler: (CXLogHandler) -> Unit = CXLogger::addHandler,

    /** Unregisters the handler from the SDK-wide CXLogger. */
    private val removeHandler: (CXLogHandler) -> Unit = CXLogger::removeHandler,
) {

    private data class Inputs(
        val remoteLogConfig: RemoteLogConfig,
        val endpointUrl: String,
        val logsConfig: TelemetryLogsConfig,
    )

    private var inputs: Inputs? = null
    private var handler: RemoteLogHandler? = null
    private var tracker: RemoteLogTelemetryTracker? = null
    private var stopped = false

    /**
     * Reconcile the wiring with the current [config]. Nothing is attached unless the config
     * defines a remote log config AND an SDK log endpoint URL. A config lacking either tears
     * down any active pipeline.
     *
     * No-op once [stop] has been called.
     */
    @Synchronized
    fun sync(config: Config) {
        if (stopped) return
        // The endpoint is checked for null here, so the `!!` below cannot throw.
        val next = config.remoteLogConfig
            ?.takeIf { config.sdkLogEndpointUrl != null }
            ?.let { Inputs(it, config.sdkLogEndpointUrl!!, config.telemetryLogsConfig) }
        // Data class equality compares all three inputs, so a changed endpoint, remote log config
        // or logs config rebuilds the pipeline.
        if (next == inputs) {
            // Same attach/teardown outcome as before, but the config payload may have
            // changed - keep the tracker's payload in sync with the latest config.
            tracker?.updatePayload(config.configPayload)
            return
        }

        // The old handler is unregistered before the new one is added, so at most one handler from
        // this wiring is ever on CXLogger.
        handler?.let(removeHandler)
        handler = null
        tracker = null
        inputs = next

        // With no remote log config or no endpoint URL, the teardown above leaves nothing
        // attached.
        next ?: return

        // The tracker exists before the handler that forwards to it, and the handler is registered
        // only once both are assigned.
        val newTracker = trackerFactory(next.endpointUrl, config.configPayload, next.logsConfig)
        val newHandler = RemoteLogHandler(next.remoteLogConfig, newTracker)
        tracker = newTracker
        handler = newHandler
        addHandler(newHandler)
    }

    /** Tears down the active pipeline and prevents any future [sync] from resurrecting it. */
    @Synchronized
    fun stop() {
        if (stopped) return
        // Set before teardown, so later sync calls return early and never re-create the handler.
        stopped = true
        handler?.let(removeHandler)
        handler = null
        tracker = null
        inputs = null
    }
}
