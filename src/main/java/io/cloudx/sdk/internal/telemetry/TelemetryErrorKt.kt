/*
 * Maps a CloudXError to a TelemetryError using its code's numeric value, its message and its
 * cause's toString().
 */
@file:JvmName("TelemetryErrorKt")

package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError

internal fun CloudXError.toTelemetryError(): TelemetryError =
    TelemetryError(errorCode = this.code.code, errorMessage = this.message, errorCause = this.cause?.toString())
