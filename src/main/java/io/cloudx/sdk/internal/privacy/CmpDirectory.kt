/*
 * Maps a stored IAB CMP id to a readable name for display. Ids in the fixed table get their listed
 * name, and any other id falls back to a generic label.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Display names of consent management platforms by their IAB CMP id (`IABTCF_CmpSdkID`), for the
 * debugger; ids not listed show as "CMP <id>".
 */
internal object CmpDirectory {

    private val names = mapOf(
        5 to "Usercentrics",
        6 to "Sourcepoint",
        7 to "Didomi",
        10 to "Quantcast",
        28 to "OneTrust",
        300 to "Google",
    )

    /** Null when no CMP id is stored. */
    fun nameFor(cmpSdkId: Int?): String? = cmpSdkId?.let { names[it] ?: "CMP $it" }
}
