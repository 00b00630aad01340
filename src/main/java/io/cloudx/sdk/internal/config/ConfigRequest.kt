/*
 * Builds the config request by gathering SDK metadata, device identifiers and privacy signals.
 * createConfigRequest starts the SDK block, advertising id, app set id and install id lookups
 * concurrently inside a coroutineScope, then awaits them while assembling the result. The Android
 * id, privacy-service values and adapter metadata are read inline on the calling coroutine. Every
 * dependency except privacyService defaults to a shared instance or a provider built from context,
 * and a failure in any async lookup cancels the others and propagates to the caller.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Aggregate inputs for building a config request.
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    /** Optional test-mode override; null when not set. */
    val forceTestMode: Boolean? = null,
)

/**
 * sessionId becomes the request id; because default arguments are evaluated in order, the default
 * SDKBlockProvider picks up whatever sdkVersion and pluginVersion the caller passed.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = SDK_VERSION,
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(
        context = context,
        sdkVersion = sdkVersion,
        pluginVersion = pluginVersion
    ),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(
        context
    ),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(
        context
    ),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(
        context
    ),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(
        context = context
    ),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance
): ConfigRequest = coroutineScope {
    val sdk = async {
        sdkBlockProvider.create()
    }

    // The same advertising-id result feeds both deviceDNT and deviceLMT below, so both flags
    // always carry the same value.
    val advertisingIdData = async {
        // Its limit-ad-tracking flag is reused for both deviceDNT and deviceLMT below.
        advertisingIdProvider.getAdvertisingId()
    }

    val appSetId = async {
        // The result may be null; a blank id is also turned into null below, so an empty string is
        // never sent as deviceIFV.
        appSetIdProvider.peekAppSetId()
    }

    val installId = async {
        installIdProvider.getInstallId()
    }

    /**
     * Arguments are evaluated top to bottom, so the SDK block is awaited first; the other lookups
     * keep running meanwhile and are awaited inside the PrivacyBlock.
     */
    ConfigRequest(
        id = sessionId,

        sdk = sdk.await(),

        privacy = advertisingIdData.await().let { advertisingIdData ->
            PrivacyBlock(
                deviceIFA = advertisingIdData.advertisingId,
                deviceIFV = appSetId.await()?.ifBlank { null },
                androidId = androidIdProvider.getAndroidId().ifBlank { null },
                installId = installId.await(),
                deviceDNT = advertisingIdData.isLimitAdTrackingEnabled,
                deviceLMT = advertisingIdData.isLimitAdTrackingEnabled,
                gdprApplies = privacyService.gdprApplies(),
                tcString = privacyService.tcString(),
                usPrivacy = privacyService.resolveUsPrivacyString(),
                gpp = privacyService.gppString(),
                gppSid = privacyService.gppSid()
            )
        },

        adapterMetadata = adapterMetadataResolver.resolve(),

        forceTestMode = forceTestMode
    )
}
