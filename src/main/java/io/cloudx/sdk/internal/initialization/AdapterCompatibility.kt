package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Outcome of checking a loaded adapter's [AdapterMetadata] against the running SDK.
 *
 * [toFailureOrNull] is the matching warning when the adapter is incompatible (and null when it is compatible).
 */
internal sealed class AdapterCompatibility {

    /** Adapter matches the SDK's expected API version and meets its minimum SDK requirement — OK to use. */
    data object Compatible : AdapterCompatibility()

    /** Adapter provides no metadata; too old to check. */
    data object NoMetadataProvider : AdapterCompatibility()

    /** Adapter was compiled against a different adapter API version than this SDK. */
    data class AdapterApiVersionMismatch(val adapterApiVersion: Int, val sdkAdapterApiVersion: Int) : AdapterCompatibility()

    /** Adapter requires a newer SDK ([requiredSdkVersion] = `minimumSdkVersion`) than the running [currentSdkVersion]. */
    data class MinimumSdkNotMet(val requiredSdkVersion: String, val currentSdkVersion: String) : AdapterCompatibility()

    /**
     * Only Compatible passes; every other subtype names a reason the adapter is skipped, so a new
     * subtype defaults to incompatible here.
     */
    val isCompatible: Boolean get() = this is Compatible

    /**
     * Failure describing why the adapter is incompatible, or `null` when it is [Compatible].
     *
     * The result uses [CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION].
     */
    fun toFailureOrNull(network: AdNetwork): CXResult.Failure? {
        // The network name leads every message so log lines from several adapters stay
        // distinguishable.
        val n = network.networkName
        val msg = when (this) {
            // Returns straight from the function rather than yielding a message, so a compatible
            // adapter never builds a failure.
            Compatible -> return null
            NoMetadataProvider -> "$n adapter has no MetadataProvider, skipping (incompatible adapter version)"
            is AdapterApiVersionMismatch ->
                "$n adapter API version ($adapterApiVersion) does not match SDK ($sdkAdapterApiVersion), skipping"
            is MinimumSdkNotMet ->
                "$n adapter requires CloudX SDK >= $requiredSdkVersion, current SDK is $currentSdkVersion, skipping"
        }
        // All three incompatibility kinds share one error code; the message text is what tells
        // them apart.
        return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(msg)
    }

    /**
     * Checks run in order and the first match wins: an adapter with a mismatched API version is
     * reported as such even if it also needs a newer SDK. The SDK comparison uses the numeric
     * version codes, while the reported values are the readable version strings.
     */
    companion object {
        /**
         * Classify a loaded [metadata] against this SDK's build info, coarsest check first:
         * a missing [metadata] skips the API-version and minimum-SDK checks.
         */
        fun of(metadata: AdapterMetadata?, buildInfo: BuildInfoProvider): AdapterCompatibility = when {
            // No metadata — too old to check, so incompatible
            metadata == null ->
                NoMetadataProvider
            // Built against a different adapter API version than this SDK
            metadata.adapterApiVersion != buildInfo.adapterApiVersion ->
                AdapterApiVersionMismatch(metadata.adapterApiVersion, buildInfo.adapterApiVersion)
            // Requires a newer SDK than the running build
            buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode ->
                MinimumSdkNotMet(metadata.minimumSdkVersion, buildInfo.sdkVersion)
            else ->
                Compatible
        }
    }
}
