package io.cloudx.sdk.internal.renderer.mraid

/**
 * Callback interface for MRAID bridge actions received from [MraidBridge].
 *
 * All bridge callbacks are dispatched on the main thread. Handlers may call platform UI APIs
 * without switching dispatchers.
 */
public interface MraidBridgeHandler {

    /** Called when the ad script requests to open a URL via `mraid.open(url)`. */
    public fun onOpen(url: String)

    /** Called when the creative requests to close any additional ad surface via `mraid.close()`. */
    public fun onClose()

    /** Called when the creative requests teardown via `mraid.unload()`. */
    public fun onUnload()

    /**
     * Called when the creative reports a media load failure via `mraid.contentError`.
     *
     * Separated from [onUnsupportedFeature], because this indicates a *runtime failure*;
     * not an unsupported MRAID feature.
     *
     * @param mediaType the media type, or `"unknown"` if not given
     * @param src the URL that failed to load
     * @param error human-readable error description
     */
    public fun onContentError(mediaType: String, src: String, error: String)

    /**
     * Called when orientation properties are set by the creative.
     *
     * @param allowOrientationChange whether the creative allows orientation changes
     * @param forceOrientation required orientation, or `"none"` if unconstrained
     */
    public fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)

    /**
     * Called when the creative calls a feature that the SDK does not yet support.
     *
     * Purely informational: no response is sent to JS after this event.
     */
    public fun onUnsupportedFeature(feature: String)
}
