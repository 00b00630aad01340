/*
 * Models SDK initialization as three states: Initializing gathers each step's result as the step
 * finishes, and Initialized carries the finished SDK context.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.config.Config

/**
 * SDK initialization state. There is no failed state: a failed init returns to [Uninitialized].
 */
internal sealed class InitializationState {

    data object Uninitialized : InitializationState()

    /** Init is running; each field is filled in as the step that produces it completes. */
    data class Initializing(
        val config: Config? = null,
        val adapterReadiness: AdapterReadinessRegistry? = null,
        val pluginVersion: String? = null,
        val adapterFactories: AdapterFactories? = null,
    ) : InitializationState()

    /**
     * Final success state; everything built during init is reached through sdkContext.
     */
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}
