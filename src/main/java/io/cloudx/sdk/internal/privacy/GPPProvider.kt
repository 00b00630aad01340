/*
 * Declares access to the stored IAB GPP string, its section ids and the decoded consent. instance
 * returns the object held by a ContextSingleton, which GPPProviderImpl.create builds from the
 * context.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * IAB GPP strings from the default SharedPreferences and their decoded consent sections.
 */
interface GPPProvider {
    fun gppString(): String?
    fun gppSid(): List<Int>?

    /** Decodes the section of [target]; with a null target, the US sections. */
    fun decodeGpp(target: GppTarget? = null): GppConsent?

    fun decodeTcString(tcString: String): GppConsent?

    /** The EU TCF section (SID 2) payload, when the GPP string carries one. */
    fun extractTcStringFromGpp(): String?

    companion object {
        private val singleton = ContextSingleton { GPPProviderImpl.create(it) }

        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}
