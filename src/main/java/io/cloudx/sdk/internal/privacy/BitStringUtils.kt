/*
 * Turns base64url text into a string of '0' and '1' characters, then reads unsigned integers and
 * single bits out of it by bit offset, which is what the consent decoders need.
 */
package io.cloudx.sdk.internal.privacy

/** Bit-level helpers for IAB consent strings, which pack fields into base64url characters. */
internal object BitStringUtils {

    private const val BASE64_URL_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Each base64url character as its 6 bits, most significant first ("A" -> "000000");
     * padding is ignored, any other character throws [IllegalArgumentException].
     */
    fun base64UrlToBits(s: String): String = buildString(s.length * 6) {
        // Trailing '=' padding is dropped before decoding. For example, "B" is index 1 in the
        // alphabet and yields "000001". Reading 4 bits at offset 2 of "000101" gives "0101", which
        // is 5.
        for (c in s.trimEnd('=')) {
            val value = BASE64_URL_ALPHABET.indexOf(c)
            require(value >= 0) { "Not a base64url character: '$c'" }
            append(Integer.toBinaryString(value).padStart(6, '0'))
        }
    }

    /** The unsigned number in [length] bits at [offset], or null when [bits] is too short. */
    fun readInt(bits: String, offset: Int, length: Int): Int? =
        if (offset + length > bits.length) null else bits.substring(offset, offset + length).toInt(2)

    /** The bit at [offset] as a boolean, or null when [bits] is too short. */
    fun readBit(bits: String, offset: Int): Boolean? = bits.getOrNull(offset)?.let { it == '1' }
}
