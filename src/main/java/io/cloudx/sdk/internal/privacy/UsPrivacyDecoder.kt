package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes the opt-out fields of US-CA and US-National section payloads.
 */
internal class UsPrivacyDecoder {

    private val logger: CloudXLogger = CXLogger.forComponent("UsPrivacyDecoder")

    /**
     * Decodes a US-CA section, reading SaleOptOut and SharingOptOut at their fixed bit offsets.
     */
    fun decodeUsCa(payload: String): GppConsent? {
        // Any decoding error becomes null after logging, so a bad payload never throws to the
        // caller.
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bits, US_CA_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bits, US_CA_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            GppConsent(saleOptOut = saleOptOut, sharingOptOut = sharingOptOut)
        } catch (e: Exception) {
            logger.e("US-CA decode failed", e)
            null
        }
    }

    /**
     * Decodes a US-National section, reading SaleOptOut, SharingOptOut and
     * TargetedAdvertisingOptOut at their fixed bit offsets.
     */
    fun decodeUsNational(payload: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            // Every field uses the shared 2-bit length; the per-section length constants are not
            // read.
            val saleOptOut = readOptOut(bits, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bits, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val targetedOptOut = readOptOut(bits, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)

            // Fall back to TargetedAdvertisingOptOut when SharingOptOut is missing
            val effectiveSharingOptOut = sharingOptOut ?: targetedOptOut
            // A missing sale field becomes 0, while sharing may remain null if both sharing and
            // targeted are missing.
            GppConsent(
                saleOptOut = saleOptOut ?: 0,
                sharingOptOut = effectiveSharingOptOut,
            )
        } catch (e: Exception) {
            logger.e("US-National decode failed", e)
            null
        }
    }

    private fun readOptOut(bits: String, offset: Int, length: Int): Int? {
        // A payload too short for the field yields null instead of throwing; e.g. 20 bits cannot
        // hold offset 20 with length 2.
        if (offset + length > bits.length) return null
        // Parses the bits as binary, so "10" gives 2; non-binary text gives null.
        return bits.substring(offset, offset + length).toIntOrNull(2)
    }

    companion object {
        // US-CA bit offsets
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2

        // US-National bit offsets
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
    }
}
