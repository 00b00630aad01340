/*
 * Turns config apply outcomes into metrics on the shared tracker. Each apply sends one
 * ConfigApplied event carrying the snapshot's generation, revision version and hash. A ConfigDrift
 * event follows when cold keys changed, and rejected candidates send ConfigCandidateRejected.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Reports config apply outcomes, cold-key drift and rejected candidates to the metrics tracker.
 */
internal class MetricsConfigApplyTelemetry(
    private val tracker: MetricsTelemetryTracker,
) : ConfigApplyTelemetry {

    override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) {
        // Only an Applied result carries a diff. For any other result, hotChanged and the cold
        // list fall back to empty lists.
        val diff = (result as? ApplyResult.Applied)?.diff
        tracker.track(
            TelemetryMetric.ConfigApplied(
                source = source.wireName,
                result = result.wireName,
                generation = snapshot.generation,
                version = snapshot.revision?.version,
                hash = snapshot.revision?.hash,
                hotChanged = diff?.hotChanged ?: emptyList(),
            ),
        )
        val cold = diff?.coldChanged ?: emptyList()
        // Drift is sent only for a non-empty cold list, so a non-Applied result never emits it.
        if (cold.isNotEmpty()) {
            tracker.track(TelemetryMetric.ConfigDrift(coldChanged = cold, generation = snapshot.generation))
        }
    }

    override fun onCandidateRejected(source: ApplySource, cause: String) {
        tracker.track(TelemetryMetric.ConfigCandidateRejected(source = source.wireName, cause = cause))
    }
}
