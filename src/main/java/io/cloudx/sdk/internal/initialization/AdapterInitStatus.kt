package io.cloudx.sdk.internal.initialization

/**
 * Per-network init lifecycle status.
 */
internal enum class AdapterInitStatus { NotStarted, Initializing, Ready, Failed }
