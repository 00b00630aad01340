/*
 * This predicate is true only when the initialization state is Initialized.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.initialization.InitializationState

private val isInitialized = { state: InitializationState -> state is InitializationState.Initialized }
