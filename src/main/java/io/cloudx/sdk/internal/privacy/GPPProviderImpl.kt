package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Implementation of GPPProvider that reads GPP data from SharedPreferences
 * and provides decoded consent information.
 * 
 * @param vendorId Vendor ID used when decoding GPP/TCF data.
 *                 Defaults to [CLOUDX_VENDOR_ID] (1510).
 */
class GPPProviderImpl(
    private val sharedPrefs: SharedPreferences,
    private val vendorId: Int = CLOUDX_VENDOR_ID
) : GPPProvider {
    
    companion object {
        private const val CLOUDX_VENDOR_ID = 1510
        
        /**
         * Create a production GPPProvider with the real CloudX vendor ID.
         */
        fun create(context: Context): GPPProviderImpl {
            return GPPProviderImpl(context.createIabSharedPreferences())
        }
    }
    
    private val logger: CloudXLogger = CXLogger.forComponent("GPPProvider")
    private val euTcfDecoder = EuTcfDecoder(vendorId)
    private val usPrivacyDecoder = UsPrivacyDecoder()

    override fun gppString(): String? {
        return try {
            // A read failure, e.g. a value stored as another type, is logged and treated as no GPP
            // string.
            sharedPrefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            logger.e("Failed to read GPP string", e)
            null
        }
    }

    override fun gppSid(): List<Int>? {
        return try {
            // A blank value counts as absent; "2_7" and "7,2" both become [2, 7], and non-numeric
            // pieces are dropped. An all-invalid list yields null rather than empty.
            val raw = sharedPrefs.getString("IABGPP_GppSID", null)?.takeIf { it.isNotBlank() }
            raw?.let {
                it.trim()
                    .split(Regex("[_,]"))
                    .mapNotNull { sid -> sid.trim().toIntOrNull() }
                    .distinct()
                    .sorted()
                    .takeIf { sids -> sids.isNotEmpty() }
            }
        } catch (e: Exception) {
            logger.e("Failed to read or parse GPP SID", e)
            null
        }
    }

    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val gpp = gppString() ?: return null
        val sids = gppSid() ?: return null

        return when (target) {
            GppTarget.EU_TCF ->
                decodeSection(gpp, sids, sid = 2) { tc -> euTcfDecoder.decode(tc) }

            GppTarget.US_CA ->
                decodeSection(gpp, sids, sid = 8) { section -> usPrivacyDecoder.decodeUsCa(section) }

            GppTarget.US_NATIONAL ->
                decodeSection(gpp, sids, sid = 7) { section -> usPrivacyDecoder.decodeUsNational(section) }

            // With no target, only US sections are tried; EU TCF is never consulted here. A
            // decoded section requiring PII removal wins over the other, otherwise the CA result
            // comes first.
            null -> {
                // Try other sections, prioritizing "requires PII removal" outcomes for privacy safety
                val decodedList = listOf(
                    decodeSection(gpp, sids, sid = 8) { section -> usPrivacyDecoder.decodeUsCa(section) },
                    decodeSection(gpp, sids, sid = 7) { section -> usPrivacyDecoder.decodeUsNational(section) }
                ).filterNotNull()
                
                // Prefer the section that says "requiresPiiRemoval=true" (privacy-preserving default)
                decodedList.firstOrNull { it.requiresPiiRemoval() } ?: decodedList.firstOrNull()
            }
        }
    }

    override fun decodeTcString(tcString: String): GppConsent? {
        // Anything after the first '.' is dropped before decoding, matching how section payloads
        // are cut.
        return euTcfDecoder.decode(tcString.substringBefore('.'))
    }

    override fun extractTcStringFromGpp(): String? {
        val gpp = gppString() ?: return null
        val sids = gppSid() ?: return null

        // Only EU TCF SID (2) carries a TC string
        val euSidPresent = 2 in sids
        // Returns null when SID 2 is absent even if the string holds other sections.
        if (!euSidPresent) return null

        return selectSectionPayload(gpp, sids, sid = 2)
    }

    // ---- helpers ---------------------------------------------------------

    private fun decodeSection(
        gpp: String,
        sids: List<Int>,
        sid: Int,
        decoder: (String) -> GppConsent?
    ): GppConsent? {
        // Checked before selection so an absent SID returns quietly instead of logging.
        if (sid !in sids) return null
        val section = selectSectionPayload(gpp, sids, sid) ?: return null
        return decoder(section)
    }

    /**
     * Returns the logical base64 payload for a specific SID from a GPP string.
     * - Splits out segments separated by '~'
     * - Each payload may have an extra ".extension"; we truncate after the first '.'
     * - Maps SID -> payload by **index** in the sorted `sids` list
     */
    private fun selectSectionPayload(
        gpp: String,
        sidsSorted: List<Int>,
        sid: Int
    ): String? {
        // Blank parts are dropped, so "~~" between sections shifts nothing; at least a header plus
        // one section is required.
        val parts = gpp.split("~").filter { it.isNotBlank() }
        if (parts.size < 2) {
            logger.e("Malformed GPP string: expected at least 2 parts (header + sections), got ${parts.size}")
            return null
        }

        // Each service section is one additional context:
        val payloads = parts.drop(1) // "payload" only (after the header)
        // Expect `payloads.size == sidsSorted.size` in well-formed GPP
        if (payloads.size != sidsSorted.size) {
            logger.e("GPP string mismatch: ${sidsSorted.size} SIDs but ${payloads.size} section payloads")
            return null
        }

        // Payloads are matched to SIDs by position in the sorted list, so a SID's payload is the
        // one at its sorted index; e.g. SIDs [2, 7] map the first section to 2.
        val idx = sidsSorted.indexOf(sid)
        if (idx == -1) {
            logger.d("SID $sid not present in GPP string")
            return null
        }
        if (idx !in payloads.indices) {
            logger.e("SID index $idx out of bounds for ${payloads.size} payloads")
            return null
        }

        return payloads[idx].substringBefore('.')
    }
}
