/*
 * Lazily builds one shared CloudXContextProvider from the stored application context and lifecycle
 * service; first access needs that context already stored.
 */
package io.cloudx.sdk.internal.context

import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

object ContextProvider {
    val instance: CloudXContextProvider by lazy {
        ContextProviderImpl(ApplicationContext(), ActivityLifecycleService.instance)
    }
}
