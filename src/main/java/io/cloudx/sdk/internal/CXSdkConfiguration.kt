package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.config.Config

/**
 * What [io.cloudx.sdk.CloudXInitializationListener.onInitialized] receives: the config the SDK
 * was initialized with.
 */
internal class CXSdkConfiguration(val config: Config) : CloudXSdkConfiguration {
    /** Ids of the ad units the app key is configured with. */
    val adUnitIds: Set<String> get() = config.adUnits.keys
}
