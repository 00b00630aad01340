package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

interface TCFProvider {
    fun tcString(): String?
    fun gdprApplies(): Boolean?

    /** IAB id of the CMP that stored the TC data (`IABTCF_CmpSdkID`). */
    fun cmpSdkId(): Int?

    companion object {
        // Built once per process through ContextSingleton; later contexts reuse the first
        // instance.
        private val singleton = ContextSingleton { TCFProviderImpl.create(it) }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}
