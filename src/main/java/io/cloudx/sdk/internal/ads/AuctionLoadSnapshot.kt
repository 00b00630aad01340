package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApiSettings
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.config.ConfigSnapshot
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.validateAdUnit
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.util.CXResult

/**
 * Everything one auction attempt needs, captured from the SAME config snapshot that supplied
 * its [FillOrigin]. The snapshot travels WITH the request instead of being re-read from the root
 * at each step — same principle as [FillOrigin]. [from] resolves the ad unit against the given
 * config and returns a failure result if it is absent or unusable there.
 */
internal data class AuctionLoadSnapshot(
    val configPayload: String,
    val bidApiSettings: BidApiSettings,
    val adapterLoadTimeoutMillis: Long,
    /** The logical placement name — `bid_load_request.ad_unit_name` wire-field parity. */
    val adUnitName: String? = null,
    /**
     * Lineage fields — null revision + generation 0 when the snapshot was built directly
     * from a bare [Config]; [from]([ConfigSnapshot], ...) forwards the snapshot's identity.
     */
    val revision: ConfigRevision? = null,
    val generation: Int = 0,
    /** Sequential arbitration enabled from THIS snapshot. */
    val arbiterEnabled: Boolean = false,
    /** Post-bid arbitration enabled from THIS snapshot. */
    val postBidEnabled: Boolean = false,
    val loadPlan: Config.LoadPlan? = null,
    val neftaEnabled: Boolean = false,
    /**
     * Pinned bidder configuration — computed from the SAME snapshot as everything else here,
     * never re-read from the root store.
     */
    val bidders: BidderSettings? = null,
) {

    /**
     * The config + ad-unit identity every wire event of this auction carries, built from the
     * SAME snapshot as [configPayload], so one auction can never mix two config epochs.
     * [fallbackAdUnitName] is used when the snapshot has no ad-unit name.
     */
    fun origin(
        adUnitId: String,
        auctionId: String,
        fallbackAdUnitName: String,
    ) = FillOrigin(
        configPayload = configPayload,
        revision = revision,
        generation = generation,
        adUnitId = adUnitId,
        adUnitName = adUnitName ?: fallbackAdUnitName,
        auctionId = auctionId,
    )

    /**
     * The store overload reads store.current exactly once and delegates, so a config published
     * mid-call cannot split one capture across two configs. Callers should keep the returned
     * snapshot rather than call from again for later steps of the same auction.
     */
    companion object {

        /**
         * Captures the snapshot for the CURRENT config of [store]. [adUnitId] is the caller's
         * placement id ([FillOrigin.adUnitId] for the request).
         * Returns a failure if the ad unit is absent from or unusable in the current config.
         */
        fun from(store: ConfigStore, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> = from(store.current, adUnitId, adType)

        /**
         * Capture from an explicit published snapshot: the ad unit resolves against
         * EXACTLY `snapshot.config`, and the snapshot's revision identity is stamped onto the
         * result, so its [origin] references the same revision.
         * Returns a failure if the ad unit is absent, or present but unusable.
         */
        fun from(snapshot: ConfigSnapshot, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> =
            from(snapshot.config, adUnitId, adType).map {
                // Only the lineage fields are overwritten; everything else stays as resolved from
                // snapshot.config, so origin() reports the revision and generation that actually
                // supplied the payload. Built from a bare Config instead, revision stays null and
                // generation 0.
                it.copy(revision = snapshot.revision, generation = snapshot.generation)
            }

        // The ad unit is resolved once here and every field below reads from this same config and
        // ad unit, so no field can come from a different config than configPayload. A failed
        // validation maps to a failure result and no snapshot is built.
        fun from(config: Config, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> =
            // Typed lookup by (id, format) through the config layer's validation.
            config.validateAdUnit(adUnitId, adType).map { adUnit ->
                AuctionLoadSnapshot(
                    configPayload = config.configPayload,
                    bidApiSettings = BidApiSettings.from(config, adUnit),
                    adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
                    // wire-field parity: the name rides the same snapshot as configPayload.
                    adUnitName = adUnit.name,
                    arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                    postBidEnabled = config.isPostBidEnabledFor(adUnit),
                    loadPlan = adUnit.loadPlan,
                    // enabled only when an init URL is configured
                    neftaEnabled = config.neftaInitUrl != null,
                    // SAME snapshot as everything here.
                    bidders = BidderSettings.Key.from(config),
                )
            }
    }
}
