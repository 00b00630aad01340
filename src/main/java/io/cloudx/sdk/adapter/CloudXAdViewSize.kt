/*
 * Describes an ad view size as width w and height h, with Standard and MREC presets.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewSize {

    val w: Int
    val h: Int

    companion object {
        @JvmStatic
        val Standard: CloudXAdViewSize = CloudXAdViewSize.of(320, 50, "Standard")
        @JvmStatic
        val MREC: CloudXAdViewSize = CloudXAdViewSize.of(300, 250, "MREC")

        /**
         * toString returns the given name, so MREC prints as MREC; equality stays by identity.
         */
        private fun of(width: Int, height: Int, name: String) = object : CloudXAdViewSize {
            override val w: Int = width
            override val h: Int = height
            override fun toString() = name
        }
    }
}
