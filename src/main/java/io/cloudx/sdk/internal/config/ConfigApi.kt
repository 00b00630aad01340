package io.cloudx.sdk.internal.config

// Backstop for resolving init.
internal const val INIT_RESOLVE_BACKSTOP_MS: Long = 26_000L

// Timeout for the primary init config request.
internal const val INIT_CONFIG_TIMEOUT_MS: Long = 15_000L

// Timeout for the hedged init config request sent through the rescue client.
internal const val INIT_CONFIG_RESCUE_TIMEOUT_MS: Long = 8_000L
