/*
 * A single-method listener for per-ad revenue, usable as a lambda.
 */
package io.cloudx.sdk

/**
 * Hears the revenue of each paid ad.
 */
public fun interface CloudXAdRevenueListener {
    public fun onAdRevenuePaid(ad: CloudXAd)
}
