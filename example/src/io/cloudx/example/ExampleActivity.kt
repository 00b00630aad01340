/*
 * Initializes the SDK with the app key passed in the launch intent, and once that succeeds puts a
 * banner and a native ad into a vertical layout and loads an interstitial. Each fullscreen ad is
 * shown as soon as it loads. Closing the interstitial starts the rewarded ad, so the two never
 * overlap. Every callback goes through log, which appends to lines (the list the runner polls),
 * logcat and standard output. onDestroy releases whichever ads were created.
 */
package io.cloudx.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Example app screen: initializes the SDK, then shows a banner and a native ad in its layout and
 * an interstitial followed by a rewarded ad, logging every callback.
 */
class ExampleActivity : Activity() {

    /** Every callback line logged so far. */
    val lines: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Created in onCreate before initialization starts, so it exists by the time showBanner and
     * the native callback add views to it.
     */
    private lateinit var layout: LinearLayout
    /**
     * The ad fields below stay null until their ad is created, which happens only after a
     * successful init; the null-safe calls in onDestroy rely on that.
     */
    private var banner: CloudXAdView? = null
    private var interstitial: CloudXInterstitialAd? = null
    private var rewarded: CloudXRewardedAd? = null
    private var nativeLoader: CloudXNativeAdLoader? = null

    /**
     * setContentView runs before CloudX.initialize, so no init callback can reach a layout that is
     * not attached yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        // Without the extra, the literal key is used, which is the same value the runner passes.
        val appKey = intent.getStringExtra(EXTRA_APP_KEY) ?: "stub-app-key"
        // Returns at once; the listener runs later on the main thread, possibly after this
        // activity has been destroyed.
        CloudX.initialize(
            CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    log("init: onInitialized")
                    // The line is logged before this check, so the runner still sees it. Creating
                    // ads after onDestroy has run would leave ads that nothing destroys.
                    if (isDestroyed) return
                    // Banner, native and interstitial start loading together; the rewarded ad
                    // waits for the interstitial to be hidden.
                    showBanner()
                    loadNative()
                    loadInterstitial()
                }

                // Only logs, so no ad is created and the fields stay null.
                override fun onInitializationFailed(cloudXError: CloudXError) {
                    log("init: onInitializationFailed ${cloudXError.code} ${cloudXError.message}")
                }
            },
        )
    }

    /**
     * Builds the banner, keeps it for onDestroy and adds it to the layout. The banner loads by
     * itself once it is attached.
     */
    private fun showBanner() {
        val banner = CloudX.createBanner(this, "stub-banner")
        // Stored before the view is attached, so onDestroy can release it even if the activity
        // goes away before any load.
        this.banner = banner
        banner.setListener(object : CloudXAdViewListener {
            override fun onAdLoaded(ad: CloudXAd) = log("banner: onAdLoaded ${describe(ad)}")
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = log("banner: onAdLoadFailed ${error.code}")
            override fun onAdClicked(ad: CloudXAd) = log("banner: onAdClicked")
        })
        // The unit refreshes automatically, so the banner loads once it is in the layout.
        val density = resources.displayMetrics.density
        // Converts 320x50 dp to pixels, truncating toward zero; at density 2.0 that gives 640x100
        // px, and at 1.5 it gives 480x75.
        layout.addView(banner, LinearLayout.LayoutParams((320 * density).toInt(), (50 * density).toInt()))
    }

    /**
     * Creates the interstitial, wires callbacks that show it on load and start the rewarded ad
     * when it closes, then loads it.
     */
    private fun loadInterstitial() {
        val ad = CloudX.createInterstitial("stub-interstitial")
        interstitial = ad
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) {
                log("interstitial: onAdLoaded ${describe(ad)}")
                // Reads the field, because the callback's own ad parameter is the CloudXAd
                // description and not the interstitial; show needs the activity as its host.
                interstitial?.show(this@ExampleActivity)
            }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = log("interstitial: onAdLoadFailed ${error.code}")
            override fun onAdDisplayed(cloudXAd: CloudXAd) = log("interstitial: onAdDisplayed")
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) =
                log("interstitial: onAdDisplayFailed ${cloudXError.code}")
            override fun onAdClicked(ad: CloudXAd) = log("interstitial: onAdClicked")
            override fun onAdHidden(cloudXAd: CloudXAd) {
                log("interstitial: onAdHidden")
                // Chaining here means the rewarded ad is only requested after the interstitial
                // screen has closed.
                loadRewarded()
            }
        }
        // The listener is set before load, so no early callback is missed.
        ad.load()
    }

    /**
     * Same pattern as loadInterstitial, plus logging the reward; nothing follows after this ad is
     * hidden.
     */
    private fun loadRewarded() {
        val ad = CloudX.createRewarded("stub-rewarded")
        rewarded = ad
        ad.listener = object : CloudXRewardedListener {
            override fun onAdLoaded(ad: CloudXAd) {
                log("rewarded: onAdLoaded ${describe(ad)}")
                // Shows immediately on load through the field, as the interstitial does.
                rewarded?.show(this@ExampleActivity)
            }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = log("rewarded: onAdLoadFailed ${error.code}")
            override fun onAdDisplayed(cloudXAd: CloudXAd) = log("rewarded: onAdDisplayed")
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) =
                log("rewarded: onAdDisplayFailed ${cloudXError.code}")
            override fun onAdClicked(ad: CloudXAd) = log("rewarded: onAdClicked")
            // Logs the reward's amount and label so the runner can match the onUserRewarded
            // prefix.
            override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) =
                log("rewarded: onUserRewarded ${reward.amount} ${reward.label}")
            override fun onAdHidden(cloudXAd: CloudXAd) = log("rewarded: onAdHidden")
        }
        // Called after the listener is assigned, as with the interstitial.
        ad.load()
    }

    /**
     * Requests one native ad. When it arrives, a view is inflated from the SDK's compact layout,
     * attached and filled by render.
     */
    private fun loadNative() {
        val loader = CloudX.createNativeAdLoader("stub-native")
        nativeLoader = loader
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
                log("native: onNativeAdLoaded ${describe(ad)}")
                // Maps each asset slot (title, call to action, icon, media, options) to a view id
                // in that layout; render fills the views through these ids.
                val binder = CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact)
                    .setTitleTextViewId(R.id.cloudx_nib_title)
                    .setCallToActionButtonId(R.id.cloudx_nib_cta)
                    .setIconImageViewId(R.id.cloudx_nib_icon)
                    .setMediaContentViewGroupId(R.id.cloudx_nib_media)
                    .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
                    .build()
                val view = CloudXNativeAdView(this@ExampleActivity, binder)
                // Attached before render, so the filled view is already part of the screen.
                layout.addView(view)
                loader.render(view, ad)
                // Read after render to log which title was filled in; prints null when the
                // layout's title view is absent.
                log("native: rendered \"${view.titleView?.text}\"")
            }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) = log("native: onNativeAdLoadFailed ${error.code}")
            override fun onNativeAdClicked(ad: CloudXAd) = log("native: onNativeAdClicked")
        }
        // Listener first, then load, so the loaded callback cannot be missed.
        loader.loadAd()
    }

    /**
     * Releases every created ad before super.onDestroy; fields that were never set are skipped.
     */
    override fun onDestroy() {
        banner?.destroy()
        interstitial?.destroy()
        rewarded?.destroy()
        nativeLoader?.destroy()
        super.onDestroy()
    }

    /**
     * Formats the ad as (adUnitId, networkName, revenue value) for the log line.
     */
    private fun describe(ad: CloudXAd) = "(${ad.adUnitId}, ${ad.networkName}, revenue ${ad.revenue})"

    /**
     * lines is a CopyOnWriteArrayList, so the runner can iterate it while callbacks keep
     * appending.
     */
    private fun log(line: String) {
        lines += line
        Log.i(TAG, line)
        println("$TAG: $line")
    }

    companion object {
        /**
         * Tag for logcat and prefix for the stdout copy of each line.
         */
        const val TAG = "CloudXExample"
        /**
         * Intent extra key holding the app key read in onCreate.
         */
        const val EXTRA_APP_KEY = "io.cloudx.example.APP_KEY"
    }
}
