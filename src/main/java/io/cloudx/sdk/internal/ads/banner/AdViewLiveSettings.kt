package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.toAdType
import java.util.concurrent.atomic.AtomicReference

/**
 * Live reader of the serving config for one AdView instance.
 */
internal class AdViewLiveSettings(
    private val configStore: ConfigStore,
    created: Config.AdUnit.AdView,
) {
    /**
     * Captured once so a later config that changes this unit's ad type is ignored rather than
     * adopted.
     */
    private val createdType = created.toAdType()
    private val lastRead = AtomicReference(created)

    /**
     * Falls back to the last accepted entry when the unit is missing from the current config or
     * its ad type changed.
     */
    private fun current(): Config.AdUnit.AdView {
        (configStore.current.config.adUnits[lastRead.get().id] as? Config.AdUnit.AdView)
            ?.takeIf { it.toAdType() == createdType }
            ?.let { lastRead.set(it) }
        return lastRead.get()
    }

    // the current value per read, not the value at construction
    fun refreshSeconds(): Int = current().refreshRateMillis / 1000
    fun autoRefreshDisabled(): Boolean = current().autoRefreshDisabled
}
