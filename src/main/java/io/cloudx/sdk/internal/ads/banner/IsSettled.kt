package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.initialization.InitializationState

/** The initialization state is considered settled when it's not [InitializationState.Initializing]. */
private val isSettled = { state: InitializationState -> state !is InitializationState.Initializing }
