package io.cloudx.sdk.internal.httpclient

sealed class RetryStrategy {

    abstract val maxAttempts: Int

    /**
     * Constant delay of [delayMs] with [randomizationMs] of randomization.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1_000L,
        val randomizationMs: Long = 1_000L,
    ) : RetryStrategy() {

        /**
         * Attempts count the first try plus retries: maxRetries = 2 gives 3 attempts.
         */
        override val maxAttempts: Int get() = maxRetries + 1

        init {
            // Zero retries is allowed and means a single attempt.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
    }

    /**
     * Exponential backoff starting at [baseDelayMs], capped by [maxDelayMs].
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy() {

        override val maxAttempts: Int get() = maxRetries + 1

        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
    }

    /**
     * Exactly one attempt, never retried.
     */
    object None : RetryStrategy() {
        override val maxAttempts: Int get() = 1
    }
}
