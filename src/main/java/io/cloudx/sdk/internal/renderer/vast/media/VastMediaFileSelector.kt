package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.abs

/**
 * Deterministically picks which [VastMediaFile] to use out of a list of media files. The choice is a pure
 * function of the VAST file set plus:
 *
 * - the device's current screen size (closest [VastMediaFile.widthPx] × [VastMediaFile.heightPx] wins), and
 * - an optional target bitrate for the device's current connection ([bitrateForConnection]).
 *
 * Only HTTP(S) media URLs are accepted: `file://`, `content://`, `data:`, `javascript:`, etc. are filtered
 * out before ranking. Ranking order (ascending, best-first):
 * 1. MIME: `video/mp4` before `video/webm` before anything else
 * 2. Resolution closeness to the screen's pixel dimensions (smallest area delta wins; missing dimensions sort last)
 * 3. Bitrate closeness to the target bitrate (smallest delta wins; missing bitrate sorts last) — only a tiebreaker
 * 4. URL lexicographic — fully deterministic when everything else ties
 */
internal object VastMediaFileSelector {

    /** Neutral fallback bitrate target for [ConnectionType.Unknown] / no-value connections. */
    const val DEFAULT_TARGET_BITRATE_KBPS: Int = 1_200

    /**
     * Returns the best-ranked [VastMediaFile] per this object's KDoc, or `null` if the filtered
     * (HTTP(S)) list is empty.
     *
     * @param screenWidthPx the device's current screen width, used to pick the closest resolution.
     * @param screenHeightPx the device's current screen height, used to pick the closest resolution.
     * @param targetBitrateKbps the bitrate target for the device's current connection tier; defaults to
     * [DEFAULT_TARGET_BITRATE_KBPS] for callers without a connection signal.
     */
    fun select(
        mediaFiles: List<VastMediaFile>,
        screenWidthPx: Int,
        screenHeightPx: Int,
        targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
    ): VastMediaFile? =
        mediaFiles
            .filter { it.url.toHttpUrlOrNull() != null }
            .minWithOrNull(
                compareBy<VastMediaFile>(
                    { mimeRank(it.mimeType) },
                    { resolutionDelta(it, screenWidthPx, screenHeightPx) },
                    { bitrateDelta(it, targetBitrateKbps) },
                    { it.url },
                ),
            )

    /**
     * Coarse connection-tier → target bitrate (kbps) mapping, used as the [select] bitrate target when a
     * caller has a [ConnectionType] signal but no better bitrate information.
     * [ConnectionType.Unknown] (and `null`, meaning the caller had no signal at all) fall back to
     * [DEFAULT_TARGET_BITRATE_KBPS] rather than guessing high or low.
     */
    fun bitrateForConnection(type: ConnectionType?): Int = when (type) {
        // Null and Unknown share the neutral default, so a missing signal and an unknown one pick
        // the same file.
        null, ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS
        ConnectionType.WIFI, ConnectionType.Ethernet -> 2_500
        ConnectionType.Mobile5g, ConnectionType.Mobile4g -> 1_500
        // MobileUnknown is grouped with the slow tiers rather than the default.
        ConnectionType.Mobile3g, ConnectionType.Mobile2g, ConnectionType.MobileUnknown -> 700
    }

    /**
     * The match is exact and case-sensitive, so a value with a different case or parameters ranks
     * as "anything else".
     */
    private fun mimeRank(mimeType: String): Int = when (mimeType) {
        "video/mp4" -> 0
        "video/webm" -> 1
        else -> 2
    }

    private fun resolutionDelta(file: VastMediaFile, screenWidthPx: Int, screenHeightPx: Int): Long {
        // A non-positive width or height counts as missing dimensions, so such files rank after
        // every file with real dimensions.
        if (file.widthPx <= 0 || file.heightPx <= 0) return Long.MAX_VALUE
        // Areas are taken as Long because a width times height product can exceed Int range before
        // subtraction.
        val fileArea = file.widthPx.toLong() * file.heightPx.toLong()
        val screenArea = screenWidthPx.toLong() * screenHeightPx.toLong()
        // Only area is compared, not aspect ratio: on a 1080x1920 screen (2,073,600 px) both
        // 1080x1920 and 1920x1080 give a delta of 0 and fall through to bitrate.
        return abs(fileArea - screenArea)
    }

    /**
     * A file without a bitrate gets Int.MAX_VALUE, so it loses the bitrate tiebreak to any file
     * that states one.
     */
    private fun bitrateDelta(file: VastMediaFile, targetBitrateKbps: Int): Int =
        file.bitrateKbps?.let { abs(it - targetBitrateKbps) } ?: Int.MAX_VALUE
}
