package io.cloudx.sdk.internal

// CloudX status header
internal const val HEADER_CLOUDX_STATUS = "X-CloudX-Status"

// CloudX status header values
internal const val STATUS_SDK_DISABLED = "SDK_DISABLED"
/**
 * Value of the status header, alongside SDK_DISABLED, that the SDK checks for.
 */
internal const val STATUS_ADS_DISABLED = "ADS_DISABLED"

// Default retry delay in milliseconds
internal const val CLOUDX_DEFAULT_RETRY_MS = 1000L

// Device OS value
internal const val DEVICE_OS = "Android"
