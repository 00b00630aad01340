/*
 * Defines the SDK's catalog of error codes as one interface plus a fixed set of singleton
 * instances in its companion, each built by a private factory from an integer code, a
 * SCREAMING_SNAKE name and a description. Codes are grouped in numeric bands: 0 for internal
 * errors, 100s network, 200s initialization, 300s ad load, 400s ad show, 600s adapter and 700s
 * mediator, with no code in 500-599. The description is the default message when a CloudXError is
 * built from a code. The extension at the end classifies a code by comparing it with one of these
 * singletons.
 */
package io.cloudx.sdk

/**
 * The factory's anonymous objects do not override equals, so == on two codes built by it compares
 * references. A code built elsewhere with the same number and name is therefore not equal to the
 * matching constant here.
 */
interface CloudXErrorCode {

    /**
     * Numeric value, unique across every constant below. For example, 0 is INTERNAL_ERROR, 302 is
     * NO_FILL and 601 is ADAPTER_NO_FILL.
     */
    val code: Int

    /**
     * Stable machine code in SCREAMING_SNAKE form (e.g. `NO_FILL`).
     */
    val name: String

    /**
     * Human-readable text, and not unique. "Internal error." is used by both 0 and 600, and "Ad
     * not ready." by 400, 608 and 705. Tell codes apart by code or name, never by description.
     */
    val description: String

    companion object {

        /**
         * Only this factory creates the catalog's instances; it is private, so callers cannot add
         * codes through the companion.
         */
        private fun of(code: Int, name: String, description: String): CloudXErrorCode =
            object : CloudXErrorCode {
                override val code: Int = code
                override val name: String = name
                override val description: String = description
            }

        // ── SDK internal ───────────────────────────────────────────────────────────

        @JvmStatic
        val INTERNAL_ERROR = of(0, "INTERNAL_ERROR", "Internal error.")

        // Network errors: 100-199.
        @JvmStatic
        val NETWORK_ERROR = of(100, "NETWORK_ERROR", "Network error.")
        @JvmStatic
        val NETWORK_TIMEOUT = of(101, "NETWORK_TIMEOUT", "Network request timed out.")
        @JvmStatic
        val NETWORK_SERVER_ERROR = of(102, "NETWORK_SERVER_ERROR", "Server error (5xx).")
        @JvmStatic
        val NETWORK_CLIENT_ERROR = of(103, "NETWORK_CLIENT_ERROR", "Client error (4xx).")
        /**
         * Rate limiting gets its own code, 104, even though HTTP 429 is a 4xx status.
         * isNonRetryableClientError only matches 103, so it is true for NETWORK_CLIENT_ERROR and
         * false for NETWORK_TOO_MANY_REQUESTS.
         */
        @JvmStatic
        val NETWORK_TOO_MANY_REQUESTS = of(104, "NETWORK_TOO_MANY_REQUESTS", "Rate limited (429).")
        @JvmStatic
        val NETWORK_INVALID_RESPONSE = of(105, "NETWORK_INVALID_RESPONSE", "Invalid or unparseable server response.")
        @JvmStatic
        val NETWORK_NO_CONNECTION = of(106, "NETWORK_NO_CONNECTION", "No network connectivity.")

        // 200-299: initialization / initialize()-call errors.
        @JvmStatic
        val NOT_INITIALIZED = of(200, "NOT_INITIALIZED", "SDK not initialized.")
        /**
         * Initialization band. These describe why an initialize() call could not complete, as
         * opposed to a later per-ad failure in the 300s.
         */
        @JvmStatic
        val NO_ADAPTERS_FOUND = of(
            201,
            "NO_ADAPTERS_FOUND",
            "No ad adapters found. Add at least one adapter to show ads."
        )
        @JvmStatic
        val NO_NETWORKS_CONFIGURED = of(
            202,
            "NO_NETWORKS_CONFIGURED",
            "No ad networks configured for this app."
        )
        @JvmStatic
        val INVALID_APP_KEY = of(203, "INVALID_APP_KEY", "Invalid app key.")
        /**
         * The SDK has been disabled for the app by the server configuration.
         */
        @JvmStatic
        val SDK_DISABLED = of(204, "SDK_DISABLED", "SDK is disabled by server configuration.")

        // ── Ad Load: 300-399 ───────────────────────────────────────────────────────

        @JvmStatic
        val INVALID_AD_UNIT = of(300, "INVALID_AD_UNIT", "Ad unit not found. Check ad unit ID.")
        /**
         * Ads are disabled for this ad unit by the server configuration.
         */
        @JvmStatic
        val ADS_DISABLED = of(301, "ADS_DISABLED", "Ads disabled for this ad unit.")
        /**
         * Kept separate from ADAPTER_NO_FILL (601) and MEDIATOR_NO_FILL (701). All three mean no
         * ad, but the code tells whether the SDK itself, an adapter or a mediator reported it.
         */
        @JvmStatic
        val NO_FILL = of(302, "NO_FILL", "No ad available.")
        @JvmStatic
        val LOAD_NOT_ALLOWED_WHILE_SHOWING = of(
            303,
            "LOAD_NOT_ALLOWED_WHILE_SHOWING",
            "Cannot load ad while another ad is currently being displayed."
        )
        @JvmStatic
        val LOAD_FAILED = of(304, "LOAD_FAILED", "Ad failed to load.")
        /**
         * Per-ad-unit rejection, distinct from the generic LOAD_FAILED (304). A caller can tell a
         * refused load from one that was attempted and failed.
         */
        @JvmStatic
        val LOAD_REJECTED_CONCURRENCY = of(
            305,
            "LOAD_REJECTED_CONCURRENCY",
            "Too many concurrent ad loads for this ad unit."
        )

        // ── Ad Show: 400-499 ───────────────────────────────────────────────────────

        @JvmStatic
        val AD_NOT_READY = of(400, "AD_NOT_READY", "Ad not ready.")
        @JvmStatic
        val AD_ALREADY_SHOWING = of(401, "AD_ALREADY_SHOWING", "Ad already showing.")
        /**
         * Refers to the Android developer option that destroys each activity once the user leaves
         * it, reported here as a show-time error.
         */
        @JvmStatic
        val DONT_KEEP_ACTIVITIES_ENABLED = of(
            402,
            "DONT_KEEP_ACTIVITIES_ENABLED",
            "'Don't keep activities' is enabled."
        )

        // ── Adapter (Network SDK): 600-699 ─────────────────────────────────────────

        @JvmStatic
        val ADAPTER_INTERNAL_ERROR = of(600, "ADAPTER_INTERNAL_ERROR", "Internal error.")
        /**
         * Adapter band for errors raised while wrapping a third-party ad network SDK. Many of its
         * descriptions repeat ones from the SDK bands, so the 600-range code is what marks the
         * adapter as the source.
         */
        @JvmStatic
        val ADAPTER_NO_FILL = of(601, "ADAPTER_NO_FILL", "No fill.")
        @JvmStatic
        val ADAPTER_INVALID_LOAD_STATE = of(602, "ADAPTER_INVALID_LOAD_STATE", "Invalid load state.")
        @JvmStatic
        val ADAPTER_INVALID_CONFIGURATION = of(603, "ADAPTER_INVALID_CONFIGURATION", "Invalid configuration.")
        @JvmStatic
        val ADAPTER_INVALID_SERVER_EXTRAS = of(
            604,
            "ADAPTER_INVALID_SERVER_EXTRAS",
            "Invalid server parameters for adapter."
        )
        @JvmStatic
        val ADAPTER_BAD_REQUEST = of(605, "ADAPTER_BAD_REQUEST", "Bad request.")
        @JvmStatic
        val ADAPTER_NOT_INITIALIZED = of(606, "ADAPTER_NOT_INITIALIZED", "Not initialized.")
        @JvmStatic
        val ADAPTER_INITIALIZATION_ERROR = of(
            607,
            "ADAPTER_INITIALIZATION_ERROR",
            "Ad network SDK failed to initialize."
        )
        @JvmStatic
        val ADAPTER_AD_NOT_READY = of(608, "ADAPTER_AD_NOT_READY", "Ad not ready.")
        /**
         * Two timeout codes coexist: 609 for an adapter load specifically and 610 for a generic
         * adapter request. Bid token collection timeouts use yet another, 613.
         */
        @JvmStatic
        val ADAPTER_LOAD_TIMEOUT = of(609, "ADAPTER_LOAD_TIMEOUT", "Adapter load timed out.")
        @JvmStatic
        val ADAPTER_TIMEOUT = of(610, "ADAPTER_TIMEOUT", "Request timed out.")
        @JvmStatic
        val ADAPTER_NO_CONNECTION = of(611, "ADAPTER_NO_CONNECTION", "No connection.")
        @JvmStatic
        val ADAPTER_SERVER_ERROR = of(612, "ADAPTER_SERVER_ERROR", "Server error.")
        @JvmStatic
        val ADAPTER_BID_TOKEN_TIMEOUT = of(613, "ADAPTER_BID_TOKEN_TIMEOUT", "Bid token collection timed out.")
        @JvmStatic
        val ADAPTER_BID_TOKEN_NOT_SUPPORTED = of(
            614,
            "ADAPTER_BID_TOKEN_NOT_SUPPORTED",
            "Bid token collection not supported."
        )
        @JvmStatic
        val ADAPTER_WEBVIEW_ERROR = of(615, "ADAPTER_WEBVIEW_ERROR", "WebView error.")
        @JvmStatic
        val ADAPTER_AD_EXPIRED = of(616, "ADAPTER_AD_EXPIRED", "Ad expired.")
        @JvmStatic
        val ADAPTER_AD_FREQUENCY_CAPPED = of(
            617,
            "ADAPTER_AD_FREQUENCY_CAPPED",
            "Ad frequency capped."
        )
        @JvmStatic
        val ADAPTER_REWARD_ERROR = of(618, "ADAPTER_REWARD_ERROR", "Reward error.")
        @JvmStatic
        val ADAPTER_MISSING_NATIVE_AD_ASSETS = of(
            619,
            "ADAPTER_MISSING_NATIVE_AD_ASSETS",
            "Missing native ad assets."
        )
        @JvmStatic
        val ADAPTER_MISSING_ACTIVITY = of(620, "ADAPTER_MISSING_ACTIVITY", "Missing activity.")
        @JvmStatic
        val ADAPTER_DISPLAY_FAILED = of(621, "ADAPTER_DISPLAY_FAILED", "Ad display failed.")
        @Deprecated(
            "Adapter init no longer hard-cancels on timeout. " +
                "The soft deadline releases the SDK init gate with no error; " +
                "the underlying initialize() is left running so the adapter SDK " +
                "can finish in the background."
        )
        /**
         * Still built and exposed with value 622 under the deprecation above. Its message says an
         * adapter init timeout now ends without an error, so that path is not expected to report
         * this code.
         */
        @JvmStatic
        val ADAPTER_INITIALIZATION_TIMEOUT = of(
            622,
            "ADAPTER_INITIALIZATION_TIMEOUT",
            "Ad network SDK initialization timed out."
        )

        // ── Mediator (Network SDK): 700-799 ────────────────────────────────────────

        @JvmStatic
        val MEDIATOR_INTERNAL_ERROR = of(700, "MEDIATOR_INTERNAL_ERROR", "Internal mediator error.")
        /**
         * Mediator band mirroring a subset of the adapter codes, from 700 to 708. A failure
         * reported through a mediating SDK carries a 700-range code rather than the matching
         * 600-range one.
         */
        @JvmStatic
        val MEDIATOR_NO_FILL = of(701, "MEDIATOR_NO_FILL", "No fill.")
        @JvmStatic
        val MEDIATOR_INVALID_CONFIGURATION = of(
            702,
            "MEDIATOR_INVALID_CONFIGURATION",
            "Invalid mediator configuration."
        )
        @JvmStatic
        val MEDIATOR_INVALID_SERVER_EXTRAS = of(
            703,
            "MEDIATOR_INVALID_SERVER_EXTRAS",
            "Invalid server parameters for mediator."
        )
        @JvmStatic
        val MEDIATOR_INITIALIZATION_ERROR = of(
            704,
            "MEDIATOR_INITIALIZATION_ERROR",
            "Mediator SDK failed to initialize."
        )
        @JvmStatic
        val MEDIATOR_AD_NOT_READY = of(705, "MEDIATOR_AD_NOT_READY", "Ad not ready.")
        @JvmStatic
        val MEDIATOR_TIMEOUT = of(706, "MEDIATOR_TIMEOUT", "Request timed out.")
        @JvmStatic
        val MEDIATOR_NO_CONNECTION = of(707, "MEDIATOR_NO_CONNECTION", "No connection.")
        @JvmStatic
        val MEDIATOR_DISPLAY_FAILED = of(708, "MEDIATOR_DISPLAY_FAILED", "Ad display failed.")
    }
}

/**
 * True if the code is a network client error, which should not be retried.
 */
public inline val CloudXErrorCode.isNonRetryableClientError: Boolean
    get() = this == CloudXErrorCode.NETWORK_CLIENT_ERROR
