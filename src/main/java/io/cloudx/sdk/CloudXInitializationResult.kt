package io.cloudx.sdk

/**
 * Represents the result of SDK initialization.
 */
public sealed interface CloudXInitializationResult {

    /**
     * Represents successful result.
     */
    public data class Success(
        public val configuration: CloudXSdkConfiguration,
    ) : CloudXInitializationResult

    /**
     * Represents failure result.
     */
    public data class Failure(public val error: CloudXError) : CloudXInitializationResult
}
