/*
 * Defines the closed set of lifecycle events an App Open wrapper reports, each carrying the
 * CloudXAd it concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class AppOpenWrapperEvent {

	data class Load(val ad: CloudXAd) : AppOpenWrapperEvent()

	data class Show(val ad: CloudXAd) : AppOpenWrapperEvent()

	data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent()

	data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent()

	data class Click(val ad: CloudXAd) : AppOpenWrapperEvent()

	data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent()

	/**
	 * Only Error carries a CloudXError in addition to the ad.
	 */
	data class Error(val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent()
}
