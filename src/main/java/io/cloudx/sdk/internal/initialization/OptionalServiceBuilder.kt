/*
 * Defines how each optional service is built from a Config, where a null result leaves that
 * service off. Nefta is the only build step that may suspend.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService

internal interface OptionalServiceBuilder {
    fun ilrd(config: Config): IlrdTracker?

    /** Nefta initialization is the only optional service step allowed to suspend. */
    suspend fun nefta(config: Config): CXNeftaService?

    fun arbiter(config: Config): ArbiterService?

    object None : OptionalServiceBuilder {
        // None builds nothing for all three services, which is how OptionalServices.empty() runs
        // with every optional service absent.
        override fun ilrd(config: Config): IlrdTracker? = null

        override suspend fun nefta(config: Config): CXNeftaService? = null

        override fun arbiter(config: Config): ArbiterService? = null
    }
}
