package io.cloudx.sdk

/**
 * Reward a user gains from a rewarded ad.
 */
public interface CloudXReward {
    /** Reward quantity. */
    public val amount: Int

    /** Human-readable reward name. */
    public val label: String
}
