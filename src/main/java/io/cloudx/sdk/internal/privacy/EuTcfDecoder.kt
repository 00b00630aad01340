/*
 * Reads consent for one vendor from a TCF v2 TC string. decode turns the core segment into bits
 * with BitStringUtils, reads the two purpose bits at fixed offsets and passes the bits to
 * readVendorConsent. Any exception during decoding is logged and turns the whole result into null.
 * A field whose bits lie past the end of the string comes back as null, not false.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes the core segment of an IAB TCF v2 TC string: consent to purposes 1 (store/access
 * information) and 2 (basic ads), and consent for [vendorId] from the vendor consent section
 * (bit field or range encoding).
 */
internal class EuTcfDecoder(private val vendorId: Int) {

    private val logger = CXLogger.forComponent("EuTcfDecoder")

    /** Null when the string cannot be decoded. */
    fun decode(tcString: String): GppConsent? = try {
        // Only the text before the first '.' is decoded, which is the core segment. An invalid
        // character makes base64UrlToBits throw, and the catch below handles it.
        val bits = BitStringUtils.base64UrlToBits(tcString.substringBefore('.'))
        GppConsent(
            purpose1 = BitStringUtils.readBit(bits, PURPOSES_CONSENT_OFFSET),
            purpose2 = BitStringUtils.readBit(bits, PURPOSES_CONSENT_OFFSET + 1),
            vendorConsent = readVendorConsent(bits),
        )
    } catch (e: Exception) {
        logger.e("TC string decode failed", e)
        null
    }

    private fun readVendorConsent(bits: String): Boolean? {
        // Both header fields must be present; a string cut short before them gives null, meaning
        // unknown rather than refused.
        val maxVendorId = BitStringUtils.readInt(bits, MAX_VENDOR_ID_OFFSET, 16) ?: return null
        val isRangeEncoding = BitStringUtils.readBit(bits, IS_RANGE_ENCODING_OFFSET) ?: return null
        // A vendor id above the largest id the string covers has no entry, so it counts as no
        // consent.
        if (vendorId > maxVendorId) return false
        if (!isRangeEncoding) {
            // Bit field encoding: vendor 1 is the first bit of the section, so vendor 3 is read at
            // offset 232.
            return BitStringUtils.readBit(bits, VENDOR_SECTION_OFFSET + vendorId - 1)
        }
        val numEntries = BitStringUtils.readInt(bits, VENDOR_SECTION_OFFSET, 12) ?: return null
        var offset = VENDOR_SECTION_OFFSET + 12
        // Each range entry is 1 type bit plus a 16-bit start and, for a range, a 16-bit end, so it
        // takes 17 or 33 bits. For example, an entry with start 10 and end 20 grants vendor 15.
        // Running out of bits partway through an entry returns null.
        repeat(numEntries) {
            val isRange = BitStringUtils.readBit(bits, offset) ?: return null
            val start = BitStringUtils.readInt(bits, offset + 1, 16) ?: return null
            val end = if (isRange) BitStringUtils.readInt(bits, offset + 17, 16) ?: return null else start
            if (vendorId in start..end) return true
            offset += if (isRange) 33 else 17
        }
        // No entry covered the vendor.
        return false
    }

    private companion object {
        // Core segment offsets of TCF v2.
        const val PURPOSES_CONSENT_OFFSET = 152
        const val MAX_VENDOR_ID_OFFSET = 213
        const val IS_RANGE_ENCODING_OFFSET = 229
        const val VENDOR_SECTION_OFFSET = 230
    }
}
