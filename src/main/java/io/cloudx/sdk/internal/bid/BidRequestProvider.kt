/*
 * Builds one OpenRTB bid request as a JSONObject for a single auction, running on the IO
 * dispatcher. The privacy flag, session metrics, device info, advertising ID and publisher extras
 * are each read once at the start and reused by every section that needs them. The request is
 * assembled top-level key by key: source, app, device, a single impression, regs, ext, then
 * optional user data, app data and eids. The privacy flag decides whether the advertising ID,
 * coordinates, Android ID, user key values and eids are sent, while app key values are always
 * added. The app object has to be written before app key values are attached, because that step
 * looks it up rather than creating it.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.privacy.LocationSharingState
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracking
import io.cloudx.sdk.internal.util.toInt

import org.json.JSONArray
import org.json.JSONObject

import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates OpenRTB Bid Request for auction of a given ad placement.
 */
internal class BidRequestProvider(
  private val context: Context,
  private val sessionMetricsTracker: SessionMetricsTracker,
  private val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
  private val geoInfo: GeoInfo,
  private val privacyService: PrivacyService,
  private val sessionId: String,
  private val metricsTracker: MetricsTracking? = null,
  private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
  private val sdkVersion: String = "3.2.0",
  private val pluginVersion: String? = null,
  private val testMode: Int = 0,
  private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
  private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
  private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
  private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
  private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
  private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
  private val installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
  private val androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context)
) {

  /**
   * @param pubBidRequestExtrasProvider - Provider of additional params defined by publisher to be added into bid request extras.
   */
  data class Params(
    val adUnitId: String,
    val adType: AdType,
    val accountId: String,
    val appKey: String,
    val appId: String,
    val tmaxMs: Int? = null,
    val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() }
  )

  /**
   * The withContext lambda ends with the JSONObject built by apply, so the caller receives the
   * finished request once the IO work is done.
   */
  suspend fun createBidRequest(params: Params, auctionId: String) =
    withContext(Dispatchers.IO) {
      // Read once so that every privacy-gated section below follows the same decision, even if the
      // privacy state changes while the request is being built.
      val piiRemove = privacyService.shouldClearPersonalData()
      // Read once and reused by both putSessionMetrics and sess_time, so the impression carries
      // one set of metrics.
      val sessionMetrics = sessionMetricsTracker.metrics
      // The publisher callback runs once per request; a null JSON result leaves
      // local_extra_parameters out of the impression ext.
      val pubBidRequestExtrasJson = params.pubBidRequestExtrasProvider().toPubBidRequestExtrasJson()

      JSONObject().apply {

        // The auction ID is used both as the request id and as source.tid.
        put("id", auctionId)
        put("test", testMode)
        put("at", 1) // First price auction


        // Add bid request timeout parameter if provided
        params.tmaxMs?.let { tmaxMs ->
          put("tmax", tmaxMs)
        }

        // Besides fd and tid, source carries the install ID under source.ext.cx.
        put(
          "source", JSONObject().apply {
            put("fd", 1) // Upstream source makes the final sale decision
            put("tid", auctionId) // Pass same tid into exchange
            put("ext", JSONObject().apply {
              put("cx", JSONObject().apply {
                put("install_id", installIdProvider.installId)
              })
            })
          })

        // Fetched before the app object because app.content.language and the device object both
        // read from it.
        val deviceInfo = deviceInfoProvider.getDeviceInfo()

        put(
          "app", JSONObject().apply {
            // App info is fetched again at the end, where its package name becomes the eids
            // source.
            val appInfo = appInfoProvider.getAppInfo()
            put("id", params.appId)
            put("bundle", appInfo.packageName)
            put("ver", appInfo.appVersion)
            put("content", JSONObject().apply {
              put("language", deviceInfo.language)
            })

            put("publisher", JSONObject().apply {
              put("ext", JSONObject().apply {
                put("prebid", JSONObject().apply {
                  put("parentAccount", params.accountId)
                })
              })
            })
          })


        // isDnt holds the Int form of the limit-ad-tracking flag; it fills both dnt and lmt, and
        // device.ext.ifv is only added when it is 0.
        val advertisingIdData = advertisingIdProvider.getAdvertisingId()
        val isDnt = advertisingIdData.isLimitAdTrackingEnabled.toInt()
        val isLmt = isDnt // same value as DNT

        val screenInfo = screenInfoProvider.getScreenInfo()

        put(
          "device", JSONObject().apply {
            put("carrier", deviceInfo.mobileCarrier)
            put(
              "connectiontype",
              connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType()
            )
            put("devicetype", deviceInfo.toOrtbDeviceType())
            put("dnt", isDnt)
            put("lmt", isLmt)
            put(
              "h",
              screenInfo.heightPx
            ) // Must be raw pixels, not density-independent (dip, dp), not density dpi (120, 160, 240 …)
            put(
              "w",
              screenInfo.widthPx
            ) // Width in raw pixels "This should be the best available measurement."
            // pxratio takes the density scale and ppi takes the density DPI value from the same
            // screen info.
            put("pxratio", screenInfo.density)
            put("ppi", screenInfo.densityDpi)
            put("make", deviceInfo.manufacturer)
            put("os", deviceInfo.os)
            put("osv", deviceInfo.osVersion)
            put("model", deviceInfo.model)
            put("hwv", deviceInfo.hwVersion)
            put("ua", userAgentProvider.getUserAgent())
            put("language", deviceInfo.language)

            // When personal data must be cleared, ifa is still sent, but as an empty string rather
            // than left out.
            put("ifa", if (piiRemove) "" else advertisingIdData.advertisingId)

            // The geo object is always added. Coordinates appear only when privacy allows,
            // location sharing is on and at least one coordinate exists; with lat present and lon
            // null, only lat and type are written.
            put("geo", JSONObject().apply {
              // Check privacy conditions, location sharing permission, and ensure location data is available
              if (!piiRemove && LocationSharingState.isEnabled()) {
                val lat = geoInfo.lat
                val lon = geoInfo.lon
                if (lat != null || lon != null) {
                  // Round to 2 decimal places for privacy (approximately 1.1 km precision)
                  lat?.let { put("lat", it.roundTo2DecimalPlaces()) }
                  lon?.let { put("lon", it.roundTo2DecimalPlaces()) }

                  put("type", 2) // IP-based location
                }
              }

              // utcoffset
              val defaultTimeZone = TimeZone.getDefault()
              // The offset in milliseconds at the current instant, so daylight saving is included,
              // is divided down to whole minutes; for example, UTC+5:30 gives 19800000 / 60000 =
              // 330.
              put(
                "utcoffset",
                defaultTimeZone.getOffset(Date().time) / 60000
              )

              // Add processed geo info
              geoInfo.processedGeoInfo.forEach { (key, value) ->
                put(key, value)
              }
            })

            // The Android ID goes into device.ext only when personal data is kept and isDnt is 0;
            // otherwise device has no ext at all.
            if (!piiRemove && isDnt == 0) {
              put("ext", JSONObject().apply {
                put("ifv", androidIdProvider.getAndroidId())
              })
            }
          })

        // List of Imps
        put("imp", JSONArray().apply {
          // The request always holds exactly one impression, with id "1".
          put(JSONObject().apply {
            put("id", "1")
            put("tagid", params.adUnitId)
            put("secure", 1)
            put("displaymanager", "cloudx") // Should be SDK name
            put("displaymanagerver", sdkVersion) // Should be SDK version
            put("bidfloorcur", "USD")

            // Push up imp.isInterstitial && imp.rewarded by type
            val isBanner = params.adType is AdType.Banner
            val isRewarded = params.adType is AdType.Rewarded
            val isNative = params.adType is AdType.Native
            // Banner and native get instl 0; every other ad type, rewarded included, gets 1.
            put("instl", if (isBanner || isNative) 0 else 1) // Other ad types are fullscreen

            if (isRewarded) {
              put("rwdd", 1)
            }

            // size
            val adSizeDp = if (params.adType is AdType.Banner) {
              val size = params.adType.size
              size.w to size.h
            } else {
              // These ad types use screen dimensions in dp
              screenInfo.widthDp to screenInfo.heightDp
            }
            // Banner and native have unknown position (0); other ad types are fullscreen (7).
            val pos = if (isBanner || isNative) 0 else 7
            val api = SupportedOrtbAPIs

            // Order matters: native is checked first, rewarded gets a video object, and every
            // other type, banner included, gets a banner object.
            when {
              isNative -> {
                putNativeObject()
              }

              isRewarded -> {
                putVideoObject(api, adSizeDp, pos)
              }

              else -> {
                putBannerObject(api, adSizeDp, pos)
              }
            }

            // Session metrics from the snapshot taken at the start are written into the
            // impression.
            putSessionMetrics(sessionMetrics)

            put("ext", JSONObject().apply {
              put("cx", JSONObject().apply {
                putOpt("format", params.adType.toFormatString())
                put("ad_unit_id", params.adUnitId)
                put("sess_id", sessionId)
                // Seconds times 1000 gives milliseconds as a float; for example, 12 seconds gives
                // 12000.0.
                put("sess_time", (sessionMetrics.durationSeconds * 1000).toFloat())
                pubBidRequestExtrasJson?.let { put("local_extra_parameters", it) }
              })

              // Per-bidder impression parameters from the adapter providers sit in imp.ext next to
              // cx.
              putBidderImpressionParams(adapterBidRequestExtrasProviders)
            })

          })
        })

        // The regs object is derived from the privacy service.
        putRegsObject(privacyService)

        put("ext", JSONObject().apply {
          put("prebid", JSONObject().apply {
            put("returnallbidstatus", true)
          })

          // putOpt with a non-null object always adds it, so ext.cloudx is always present.
          putOpt("cloudx", JSONObject().apply {
            put("sdkReleaseVersion", sdkVersion)
            pluginVersion?.let { put("pluginVersion", it) }
            val cloudxFormat = params.adType.toCloudXAdFormat()
            // Adapter extras are added under ext.cloudx for the ad format mapped from the ad type,
            // along with the optional metrics trackers.
            putBidRequestAdapterExtras(context, adapterBidRequestExtrasProviders, cloudxFormat, metricsTracker, metricsTelemetryTracker)
          })
        })

        // User/App Key Values - read from state managers
        val userKeyValues = SdkKeyValueState.getUserKeyValues().toMap()
        val appKeyValues = SdkKeyValueState.getAppKeyValues().toMap()
        val userId = SdkKeyValueState.getHashedUserId()

        // Add user key values to user.ext.data.* (only if privacy allows AND not empty)
        if (!piiRemove && userKeyValues.isNotEmpty()) {
          // getOrPutObject creates user and user.ext when missing; putting data replaces any
          // earlier data object.
          getOrPutObject("user").getOrPutObject("ext")
            .put("data", JSONObject().apply {
              userKeyValues.forEach { (key, value) ->
                put(key, value)
              }
            })
        }

        // Add app key values to app.ext.data.* (always, even if privacy enabled) - only if not empty
        if (appKeyValues.isNotEmpty()) {
          // getJSONObject throws if app is missing, so this relies on the app object put earlier
          // in this block.
          getJSONObject("app").getOrPutObject("ext")
            .put("data", JSONObject().apply {
              appKeyValues.forEach { (key, value) ->
                put(key, value)
              }
            })
        }

        // Add eids (Extended ID) to user.ext.eids array
        if (piiRemove) return@apply
        // return@apply leaves only the apply block, so the request is still returned, just without
        // eids, when personal data is cleared or the hashed user ID is null or empty.
        if (userId.isNullOrEmpty()) return@apply

        // Appends one eids entry whose source is the app package name and whose single uid is the
        // hashed user ID with atype 3; the array is created if absent.
        getOrPutObject("user").getOrPutObject("ext").getOrPutArray("eids")
          .put(JSONObject().apply {
            put("source", appInfoProvider.getAppInfo().packageName)
            put("uids", JSONArray().apply {
              put(JSONObject().apply {
                put("id", userId)
                put("atype", 3)
              })
            })
          })
      }
    }

}
