package io.cloudx.sdk.internal.testing

/**
 * Each environment is a fixed singleton except Custom, which takes any URL; a sealed base means a
 * when over servers must handle all four cases.
 */
@Deprecated("Internal use only. Do not use.")
@CXInternalTestingApi
sealed class CXInitServer(val url: String) {
    /**
     * Development points at a separate provisioning host and path rather than the config path the
     * other two use.
     */
    @Deprecated("Internal use only. Do not use.")
    object Development : CXInitServer("https://provisioning-dev.adsdk.example/sdk")

    @Deprecated("Internal use only. Do not use.")
    object Staging : CXInitServer("https://sdk-stage.adsdk.example/config")

    /**
     * Production is the value initServer starts with, so it is used unless a test overrides it.
     */
    @Deprecated("Internal use only. Do not use.")
    object Production : CXInitServer("https://sdk.adsdk.example/config")

    /**
     * Initialization server custom URL for debug/test purposes.
     * This is used to test different SDK environments and initialization servers.
     *
     * @param url The base URL of the initialization service to use during debug sessions
     */
    @Deprecated("Internal use only. Do not use.")
    class Custom(url: String) : CXInitServer(url)
}
