/*
 * Reports true for any initialization state other than Initializing.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.initialization.InitializationState

internal suspend fun isNotInitializing(state: InitializationState) = (state !is InitializationState.Initializing)
