/*
 * Exposes the IAB US Privacy string, with instance obtaining the implementation from a
 * ContextSingleton built on USPrivacyProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

interface USPrivacyProvider {
    fun usPrivacyString(): String?

    companion object {
        private val singleton = ContextSingleton { USPrivacyProviderImpl.create(it) }

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}
