package io.cloudx.sdk.internal.tracker.metrics

/**
 * Implementations may silently drop calls depending on configuration; callers get no signal
 * whether a metric was recorded.
 */
internal interface MetricsTracking {

    /**
     * Track SDK method calls
     *
     * @param type The type of SDK method call
     * @param data Optional additional data
     */
    fun trackMethodCall(type: MetricsType.Method, data: MetricsData? = null)

    /**
     * Track network requests
     *
     * @param type The type of network request
     * @param data Optional additional data
     */
    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData? = null)
}
