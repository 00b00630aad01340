package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.OptionalServices

/** Hands the previous and current config to [OptionalServices] for reconciliation. */
internal class OptionalServicesRewire(
    private val services: OptionalServices,
) : ConfigRewire {

    /**
     * The previous config is passed so services can compare old and new settings rather than
     * rebuild from scratch.
     */
    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        services.reconcile(previous.config, current.config)
    }
}
