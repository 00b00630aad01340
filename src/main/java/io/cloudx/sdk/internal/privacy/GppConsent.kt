package io.cloudx.sdk.internal.privacy

/**
 * Domain-level consent flags decoded from TCF/GPP.
 */
data class GppConsent(
    val saleOptOut: Int? = null,
    val sharingOptOut: Int? = null,
    val purpose1: Boolean? = null,   // Store/access info (EU TCF)
    val purpose2: Boolean? = null,   // Select basic ads (EU TCF)
    val vendorConsent: Boolean? = null // CloudX vendor consent (EU TCF)
) {
    /**
     * Rules apply in order, so an explicit opt-out or any false EU flag wins. No signal at all
     * also means removal; sharingOptOut alone does not count as a signal.
     */
    fun requiresPiiRemoval(): Boolean =
        when {
            // Explicit opt-outs => remove PII
            saleOptOut == 1 || sharingOptOut == 1 -> true

            // EU TCF: any key = false => consider restricted => remove PII
            purpose1 == false || purpose2 == false || vendorConsent == false -> true

            // No signal at all => remove PII
            purpose1 == null && purpose2 == null && vendorConsent == null &&
                    saleOptOut == null -> true

            // Otherwise => no PII removal
            else -> false
        }
}
