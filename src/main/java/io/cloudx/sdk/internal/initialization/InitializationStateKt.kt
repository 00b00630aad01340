/*
 * Gives one way to read four values from any initialization state: each getter returns null before
 * initialization starts, the state's own field while initializing, and the matching field of its
 * sdkContext once initialized.
 */
@file:JvmName("InitializationStateKt")

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.Config

internal val InitializationState.adapterReadiness: AdapterReadinessRegistry?
    get() {
        // After the smart cast, the bare name resolves to the Initializing member, because members
        // win over extensions, so the getter does not call itself.
        return when (this) {
            InitializationState.Uninitialized -> null
            is InitializationState.Initializing -> adapterReadiness
            is InitializationState.Initialized -> sdkContext.adapterReadiness
        }
    }

internal val InitializationState.pluginVersion: String?
    get() {
        return when (this) {
            InitializationState.Uninitialized -> null
            is InitializationState.Initializing -> pluginVersion
            is InitializationState.Initialized -> sdkContext.pluginVersion
        }
    }

internal val InitializationState.config: Config?
    get() {
        // The when has no else branch, so adding a new state subtype breaks compilation here until
        // that subtype is handled.
        return when (this) {
            InitializationState.Uninitialized -> null
            is InitializationState.Initializing -> config
            is InitializationState.Initialized -> sdkContext.config
        }
    }

internal val InitializationState.adapterFactories: AdapterFactories?
    get() {
        return when (this) {
            InitializationState.Uninitialized -> null
            is InitializationState.Initializing -> adapterFactories
            is InitializationState.Initialized -> sdkContext.adapterFactories
        }
    }
