/*
 * Holds three named thread requirements as fixed companion instances: MAIN, BACKGROUND and ANY.
 * Adapters return one of them to say which thread an operation must run on.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Defines the required thread for certain operations of the ad adapters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterThreadRequirement {
    companion object {
        @JvmStatic val MAIN: CloudXAdapterThreadRequirement = of("MAIN")
        @JvmStatic val BACKGROUND: CloudXAdapterThreadRequirement = of("BACKGROUND")
        @JvmStatic val ANY: CloudXAdapterThreadRequirement = of("ANY")

        /**
         * Each call builds a new anonymous object that does not override equals, so two
         * requirements match only if they are the same companion instance; toString returns the
         * given name.
         */
        private fun of(name: String) = object : CloudXAdapterThreadRequirement {
            override fun toString(): String {
                return name
            }
        }
    }
}
