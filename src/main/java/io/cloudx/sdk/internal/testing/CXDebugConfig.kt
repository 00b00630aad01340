package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import okhttp3.Interceptor

/**
 * Internal debug/test configuration for the SDK.
 * Using this class in production apps is not supported and may break without notice.
 */
@Deprecated("Internal use only. Do not use.")
@CXInternalTestingApi
object CXDebugConfig {
    /**
     * Every log line from this object is tagged with this component name, so debug actions can be
     * told apart from normal SDK logging.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Interface for controlling VAST certification test features,
     * allowing control of CTA clicks and mute state for certification testing.
     */
    interface VastCertControlSurface {
        /**
         * Programmatically clicks the CTA button.
         */
        fun clickCta()

        /**
         * Toggles the audio mute state of the video.
         */
        fun toggleMuted()
    }

    /**
     * Forces the SDK to use a specific init server environment.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Forces the SDK to use server-side test mode.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var forceTestMode: Boolean? = null

    /**
     * Overrides the package name used in init/bid requests.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var packageNameOverride: String? = null

    /**
     * Lets the SDK apply config updates carried by auction responses within the session.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    @Volatile
    var inSessionConfigApplyEnabled: Boolean = false

    /**
     * Optional asset path of a synthetic bid response.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    @Volatile
    var syntheticBidResponseAssetPath: String? = null

    /**
     * Enable OpenMeasurement verification through cleartext (HTTP) requests.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var allowCleartextOmidVerification: Boolean = false

    /**
     * Optional debug/test control surface for VAST certification scenarios.
     * When set, adapters can use it for deterministic testing behaviors (e.g., CTA clicks, mute).
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * Additional OkHttp interceptors to be added to the SDK HTTP client.
     * These are intended for debug-only scenarios.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * Deinitializes the SDK instance.
     * Useful for testing or debugging purposes.
     */
    @JvmStatic
    @Deprecated("Internal use only. Do not use.")
    fun deinitialize() {
        // The call is logged before it is forwarded, so the log still shows the request if the SDK
        // throws while tearing down.
        logger.i("deinitialize()")
        // This acts on the shared SDK singleton, so every consumer of the SDK is torn down, not
        // just the caller.
        CXSdk.getInstance().deinitialize()
    }
}
