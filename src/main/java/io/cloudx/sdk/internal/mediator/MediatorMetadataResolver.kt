/*
 * Finds each mediator's metadata by loading a provider object whose class name is built from the
 * mediator name. The outcome is cached per name, so the reflective lookup runs at most once per
 * name. resolve maps a set of names through metadataFor and drops names that have no metadata.
 * Failures to load or read the provider are cached as Missing, so they are never retried.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * loadObject can be injected. By default it is MediatorObjectLoader.load with no telemetry
 * tracker.
 */
internal class MediatorMetadataResolver(
    private val loadObject: (String, CloudXLogger) -> Any? = MediatorObjectLoader::load,
) {

    private val logger = CXLogger.forComponent("MediatorMetadataResolver")
    private val cachedMetadata = ConcurrentHashMap<String, CachedMetadata>()

    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> {
        return mediatorNames.mapNotNull(::metadataFor)
    }

    fun metadataFor(mediatorName: String): MediatorMetadata? {
        // This is a double-checked lookup. The lock-free read serves names already cached, and the
        // second read inside synchronized stops two threads from resolving the same name twice.
        return when (val cached = cachedMetadata[mediatorName] ?: synchronized(cachedMetadata) {
            cachedMetadata[mediatorName] ?: resolveMetadata(mediatorName).also {
                cachedMetadata[mediatorName] = it
            }
        }) {
            is CachedMetadata.Found -> cached.metadata
            CachedMetadata.Missing -> null
        }
    }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        // For example, mediator name "x" becomes io.cloudx.mediator.x.MetadataProvider.
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // An absent class, a failed load, or an object that is not a
        // CloudXMediatorMetadataProvider all yield Missing.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing
        val metadata = readMetadata(mediatorName, provider) ?: return CachedMetadata.Missing
        logger.d(
            "Discovered mediator metadata: " +
                "name=${metadata.mediatorName}, " +
                "mediatorVersion=${metadata.mediatorVersion}, " +
                "mediatorSdkVersion=${metadata.mediatorSdkVersion}, " +
                "minimumSdkVersion=${metadata.minimumSdkVersion}, " +
                "minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, " +
                "mediatorApiVersion=${metadata.mediatorApiVersion}"
        )
        return CachedMetadata.Found(metadata)
    }

    private fun readMetadata(
        mediatorName: String,
        provider: CloudXMediatorMetadataProvider,
    ): MediatorMetadata? {
        // Reading the properties calls into mediator code. LinkageError is an Error rather than an
        // Exception, so it is caught on its own. Both catches return null, which ends up cached as
        // Missing.
        return try {
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = provider.mediatorVersion,
                mediatorSdkVersion = provider.mediatorSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                mediatorApiVersion = provider.mediatorApiVersion,
                extras = provider.extras,
            )
        } catch (error: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        } catch (error: Exception) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        }
    }

    /** Cached outcome of one lookup: the metadata, or none. */
    sealed class CachedMetadata {
        data class Found(val metadata: MediatorMetadata) : CachedMetadata()
        object Missing : CachedMetadata()
    }

    companion object {
        /**
         * One shared resolver, created lazily on first access, so every caller reuses the same
         * cache.
         */
        val instance: MediatorMetadataResolver by lazy { MediatorMetadataResolver() }
    }
}
