package io.cloudx.sdk

/**
 * Initialization listener.
 */
public interface CloudXInitializationListener {

    /**
     * Triggered when SDK initialization finishes successfully.
     */
    public fun onInitialized(configuration: CloudXSdkConfiguration)

    /**
     * Triggered on SDK initialization failure.
     *
     * @param cloudXError error object containing description of the issue.
     */
    public fun onInitializationFailed(cloudXError: CloudXError)
}
