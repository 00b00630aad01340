/*
 * Contract shared by ad-revenue sources: a platform tag, a shared event flow, and subscribe and
 * unsubscribe calls that report success or failure.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

internal interface IlrdProvider {
    enum class Platform {
        AppLovin,
        LevelPlay,
        AdMob,
        PublisherReported;
    }

    val platform: Platform

    val events: SharedFlow<IlrdProviderEvent>

    fun subscribe(): CXResult<Unit>
    fun unsubscribe(): CXResult<Unit>
}
