// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean,
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ): AdSessionConfiguration {
            // Only NONE is refused; the OM SDK also rejects DEFINED_BY_JAVASCRIPT types under a
            // NATIVE impression owner.
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(
                creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts,
            )
        }
    }
}
