package io.cloudx.sdk

/**
 * Host-app injection point for ad-quality interception.
 *
 * [evaluate] is the only suspend function; the lifecycle hooks have default no-op bodies.
 */
public interface CloudXAdQualityGate {

    /**
     * Decides whether the ad for [request] may render.
     */
    public suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict?

    /**
     * Upper bound in ms the SDK waits for [evaluate]. Defaults to 3000 ms.
     */
    public fun getEvaluationTimeoutMs(): Long = 3_000L

    /** The ad for [request] has been shown. Default no-op. */
    public fun onAdDisplayed(request: CloudXAdQualityRequest) {}

    /** The ad for [request] has been clicked. Default no-op. */
    public fun onAdClicked(request: CloudXAdQualityRequest) {}

    /** The ad for [request] has been closed. Default no-op. */
    public fun onAdClosed(request: CloudXAdQualityRequest) {}

    /** The ad for [request] has been destroyed. Default no-op. */
    public fun onAdDestroyed(request: CloudXAdQualityRequest) {}
}
