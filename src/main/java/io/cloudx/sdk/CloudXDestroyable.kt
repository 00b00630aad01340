package io.cloudx.sdk

/**
 * The interface for all ad formats that can be destroyed.
 */
public interface CloudXDestroyable {

    /**
     * Destroys the ad. This method gracefully destroys the ad and renders it unusable.
     * The ad cannot be used after calling this method.
     */
    public fun destroy()
}
