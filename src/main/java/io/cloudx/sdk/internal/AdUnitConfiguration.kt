/*
 * Holds a single orchestrator flag behind the public ad-unit configuration interface.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdUnitConfiguration

data class AdUnitConfiguration(override val isOrchestratorEnabled: Boolean) : CloudXAdUnitConfiguration
