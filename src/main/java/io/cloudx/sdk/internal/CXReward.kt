/*
 * Exposes a configured reward amount and currency, using the currency as the label.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXReward

/**
 * Reward of a rewarded ad unit, as the config gives it.
 */
internal data class CXReward(
    override val amount: Int,
    val currency: String,
) : CloudXReward {
    override val label: String get() = currency
}
