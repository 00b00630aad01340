package io.cloudx.sdk.internal.renderer.vast

/**
 * A single `<AdVerifications><Verification>` entry — the Open Measurement JavaScript resource plus opaque buyer
 * [verificationParameters]. [vendor] identifies the measurement vendor (OMID `vendorKey`), if the tag gives one.
 */
internal data class VastVerification(
    val vendor: String?,
    val jsResourceUrl: String,
    val verificationParameters: String?,
)
