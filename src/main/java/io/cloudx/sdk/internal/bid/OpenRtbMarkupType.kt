/*
 * Maps the OpenRTB integer markup-type codes 1 to 4 to enum entries.
 */
package io.cloudx.sdk.internal.bid

internal enum class OpenRtbMarkupType(val value: Int) {
    Banner(1),
    Video(2),
    Audio(3),
    Native(4)
    ;

    companion object {
        /**
         * A null or unmatched value returns null.
         */
        fun from(value: Int?): OpenRtbMarkupType? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
