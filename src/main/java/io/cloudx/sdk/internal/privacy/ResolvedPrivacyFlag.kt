package io.cloudx.sdk.internal.privacy

/** The resolved value of one privacy flag, and where it came from. */
internal data class ResolvedPrivacyFlag(
    val value: Boolean?,
    val source: Source,
    val manual: Boolean?,
) {
    /**
     * Unset is produced only when both inputs are null, and always pairs with a null value.
     */
    enum class Source { ConsentFramework, ManualSetter, Unset }

    companion object {
        // The consent framework value takes priority over the manual setter; the manual
        // value is retained as `manual`. With neither set, the flag is Unset with a null value.
        fun of(fromConsentFramework: Boolean?, manual: Boolean?): ResolvedPrivacyFlag = when {
            fromConsentFramework != null -> ResolvedPrivacyFlag(fromConsentFramework, Source.ConsentFramework, manual)
            // Reached only when the consent framework value is null, so a manual value alone
            // decides the flag.
            manual != null -> ResolvedPrivacyFlag(manual, Source.ManualSetter, manual)
            else -> ResolvedPrivacyFlag(null, Source.Unset, null)
        }
    }
}
