package io.cloudx.sdk

/**
 * Representing an arbitration result. Can be used in bidding/mediation arbitration.
 */
public interface CloudXArbiterResult {

    /**
     * The ID of the winning ad event.
     */
    public val id: String

    /**
     * The platform type.
     */
    public val platform: CloudXArbiterPlatform

    /**
     * The platform name. Same as `platform.name`.
     */
    public val platformName: String
        get() = platform.name

    /**
     * The winning bid ID. Can be null if the source of the provided value is not a bidder.
     */
    public val bidId: String?

    /**
     * Additional arbiter result data.
     */
    public val extras: Map<String, String>
}
