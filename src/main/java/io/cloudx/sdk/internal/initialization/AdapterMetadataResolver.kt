/*
 * Finds each ad network's adapter metadata by loading a class named after the network's package
 * prefix, reading its properties into AdapterMetadata, and caching the outcome per network. Both
 * hits and misses are cached, so each network is resolved at most once per resolver. resolve walks
 * every AdNetwork entry and drops those that have no metadata.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads each bundled adapter's `<prefix>MetadataProvider`. Results, found or missing, are cached
 * per network. loadObject is a parameter so the reflective lookup can be swapped out.
 */
internal class AdapterMetadataResolver(
    private val loadObject: (String, CloudXLogger) -> Any? = { name, logger -> AdapterObjectLoader.load(name, logger) },
) {

    private val logger = CXLogger.forComponent("AdapterMetadataResolver")
    // Each looked-up network holds Found or Missing, so a miss is remembered and not retried.
    private val cachedMetadata = ConcurrentHashMap<AdNetwork, CachedMetadata>()

    /** Metadata of every known network whose adapter is bundled. */
    fun resolve(): List<AdapterMetadata> = AdNetwork.entries.mapNotNull(::metadataFor)

    fun metadataFor(network: AdNetwork): AdapterMetadata? {
        // Double-checked lookup. The lock-free read serves cached results, and the second read
        // inside synchronized stops two threads resolving the same network at once. The lock is
        // shared across all networks, so first lookups run one at a time.
        return when (val cached = cachedMetadata[network] ?: synchronized(cachedMetadata) {
            cachedMetadata[network] ?: resolveMetadata(network).also {
                cachedMetadata[network] = it
            }
        }) {
            is CachedMetadata.Found -> cached.metadata
            CachedMetadata.Missing -> null
        }
    }

    private fun resolveMetadata(network: AdNetwork): CachedMetadata {
        // Networks without an adapter package (CloudX itself, Unknown) have no metadata.
        val prefix = network.toAdapterPackagePrefix() ?: return CachedMetadata.Missing
        // A class that is absent, fails to load, or is not a CloudXAdapterMetadataProvider all end
        // up as Missing, and the result is cached.
        val provider = loadObject("${prefix}MetadataProvider", logger) as? CloudXAdapterMetadataProvider
            ?: return CachedMetadata.Missing
        val metadata = readMetadata(network, provider) ?: return CachedMetadata.Missing
        logger.d(
            "Discovered adapter metadata: " +
                "network=${network.networkName}, " +
                "adapterVersion=${metadata.adapterVersion}, " +
                "networkSdkVersion=${metadata.networkSdkVersion}, " +
                "minimumSdkVersion=${metadata.minimumSdkVersion}, " +
                "minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, " +
                "adapterApiVersion=${metadata.adapterApiVersion}"
        )
        return CachedMetadata.Found(metadata)
    }

    private fun readMetadata(
        network: AdNetwork,
        provider: CloudXAdapterMetadataProvider,
    ): AdapterMetadata? {
        // Each property read runs adapter code. LinkageError is caught separately because it is an
        // Error, not an Exception, and would otherwise escape past the second handler.
        return try {
            AdapterMetadata(
                network = network,
                adapterVersion = provider.adapterVersion,
                networkSdkVersion = provider.networkSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                adapterApiVersion = provider.adapterApiVersion,
                extras = provider.extras,
            )
        } catch (error: LinkageError) {
            logger.e("Failed to read ${network.networkName} adapter metadata", error)
            null
        } catch (error: Exception) {
            logger.e("Failed to read ${network.networkName} adapter metadata", error)
            null
        }
    }

    // Sealed wrapper, so a cached miss can be told apart from a network that was never looked up.
    private sealed class CachedMetadata {
        data class Found(val metadata: AdapterMetadata) : CachedMetadata()
        data object Missing : CachedMetadata()
    }

    // instance and getInstance return the same lazily built object. JvmName and JvmStatic give
    // Java callers named accessors on the companion.
    companion object {
        /** Shared process-wide resolver, created on first access, so its cache is shared as well. */
        @get:JvmName("instance")
        val instance: AdapterMetadataResolver by lazy { AdapterMetadataResolver() }

        @JvmStatic
        fun getInstance(): AdapterMetadataResolver = instance
    }
}
