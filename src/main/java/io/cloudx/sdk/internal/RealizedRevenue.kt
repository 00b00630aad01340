/*
 * Pairs a revenue amount in US dollars with a precision token.
 */
package io.cloudx.sdk.internal

internal data class RealizedRevenue(
    val revenueUsd: Double,
    val precision: String,
)
