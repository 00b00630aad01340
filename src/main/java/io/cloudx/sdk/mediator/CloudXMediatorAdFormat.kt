/*
 * Defines ad formats as string-named constants; each constant is an anonymous object whose name
 * and toString return the same string.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorAdFormat {

    val name: String

    companion object {

        @JvmStatic
        val APP_OPEN = of("app_open")

        @JvmStatic
        val INTERSTITIAL = of("interstitial")

        @JvmStatic
        val REWARDED = of("rewarded")

        /**
         * Collects names in argument order into a mutable ArrayList, e.g. names(APP_OPEN,
         * REWARDED) gives [app_open, rewarded].
         */
        @JvmStatic
        fun names(vararg formats: CloudXMediatorAdFormat) = ArrayList(formats.map { it.name })

        /**
         * Equality is not overridden, so two objects with the same name are not equal.
         */
        private fun of(name: String) = object : CloudXMediatorAdFormat {
            override val name = name
            override fun toString() = name
        }
    }
}
