package io.cloudx.sdk

/**
 * Exposes the orchestrator flag of an ad unit.
 */
internal interface CloudXAdUnitConfiguration {
    /**
     * Implemented per ad unit; the orchestrator flag is read through this interface.
     */
    val isOrchestratorEnabled: Boolean
}
