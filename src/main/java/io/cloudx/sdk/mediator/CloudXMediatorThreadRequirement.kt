/*
 * Offers three thread constants, MAIN, BACKGROUND and ANY, that mediators return to say where
 * their calls must run.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorThreadRequirement {

    companion object {

        @JvmStatic
        val MAIN = of("MAIN")

        @JvmStatic
        val BACKGROUND = of("BACKGROUND")

        @JvmStatic
        val ANY = of("ANY")

        /**
         * Each call builds a new object whose toString gives the name; constants match only by
         * identity.
         */
        private fun of(name: String) = object : CloudXMediatorThreadRequirement {
            override fun toString() = name
        }
    }
}
