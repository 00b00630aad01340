package io.cloudx.sdk

/**
 * Everything the host's ad-quality interceptor needs to identify the placed ad, plus the
 * [revoke] callback.
 *
 * @property adObject The native ad object. Typed `Any`; downcast to the concrete type.
 * @property adapter The adapter that owns the ad.
 * @property price The winning bid price.
 * @property networkCreativeId The raw network-native creative id. `null` when unknown.
 * @property bidPayload The raw bid payload, as a string. `null` if none.
 * @property revoke Asks the SDK to revoke this bid. Takes an optional reason string (`null` if none).
 */
public class CloudXAdQualityRequest internal constructor(
    public val adObject: Any,
    public val adapter: Any,
    public val adFormat: CloudXAdFormat,
    public val adUnitId: String,
    public val adUnitName: String,
    public val placementName: String?,
    public val networkPlacement: String?,
    public val adNetwork: String,
    public val bidId: String,
    public val auctionId: String,
    public val price: Double,
    public val creativeId: String?,
    public val networkCreativeId: String?,
    public val bidPayload: String?,
    public val revoke: (reason: String?) -> Unit,
)
