// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

import java.net.URL

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?,
) {
    companion object {
        /**
         * No emptiness checks on vendorKey or parameters, which the OM SDK rejects when empty.
         */
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(
            vendorKey: String,
            resourceUrl: URL,
            verificationParameters: String,
        ): VerificationScriptResource = VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL): VerificationScriptResource =
            VerificationScriptResource(null, resourceUrl, null)
    }
}
