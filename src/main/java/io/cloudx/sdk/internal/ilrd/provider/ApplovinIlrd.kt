/*
 * Listens to AppLovin MAX revenue messages and republishes them as IlrdProviderEvent values on a
 * shared flow. subscribe first checks by name that the AppLovin classes load, then registers one
 * subscriber on the revenue topic. unsubscribe removes that subscriber and clears it, so a later
 * subscribe makes a fresh one. Each received message is mapped on the given coroutine scope and
 * emitted to events. The communicator itself is fetched lazily on first use.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ApplovinIlrd(
    private val context: Context,
    accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform = IlrdProvider.Platform.AppLovin

    // Internal MutableSharedFlow instance
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    // Publish the flow using converting the MutableSharedFlow instance to SharedFlow and make it lazy
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    @VisibleForTesting
    val accountNameAsSnakeCase: String by lazy {
        accountName.replace("([a-z])([A-Z])".toRegex(), "$1_$2").replace("\\s+".toRegex(), "_").lowercase()
    }

    /**
     * Non-null only while registered, which keeps subscribe from registering a second subscriber.
     */
    private var _callback: AppLovinCommunicatorSubscriber? = null

    /**
     * Lazy, so the AppLovin communicator is first touched only after verifyClassesAvailable has
     * passed.
     */
    private val communicator: AppLovinCommunicator by lazy {
        // AppLovin SDKs at or above 13.2 take no Context; older ones need the Context overload.
        // The no-argument getInstance() only exists from 13.2 on, so it is looked up at run time.
        if (AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2) {
            AppLovinCommunicator::class.java.getMethod("getInstance").invoke(null) as AppLovinCommunicator
        } else AppLovinCommunicator.getInstance(context)
    }

    override fun subscribe(): CXResult<Unit> {
        // A missing class or a failing communicator lookup becomes a Failure and leaves no
        // subscriber stored.
        val appLovinCommunicator = runCatching {
            verifyClassesAvailable()
            getCommunicator()
        }.getOrElse { err -> return CXResult.Failure(err.toCloudXError()) }

        // Once a subscriber is held, repeated calls do nothing and still succeed.
        if (_callback == null) {
            createCallback().also {
                _callback = it
                appLovinCommunicator.subscribe(it, MAX_REVENUE_EVENTS)
            }
        }
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            // If the class checks throw, the Failure is returned and the stored subscriber is
            // kept.
            _callback?.let { getCommunicator().unsubscribe(it, MAX_REVENUE_EVENTS) }
            _callback = null
            Unit.toSuccess()
        } catch (error: Throwable) {
            CXResult.Failure(error.toCloudXError())
        }
    }

    @JvmName("communicatorInstance")
    private fun getCommunicator(): AppLovinCommunicator = communicator

    private fun verifyClassesAvailable() {
        // Throws a ClassNotFoundException if mediation does not include the MAX SDK.
        Class.forName("com.applovin.sdk.AppLovinSdk")
        Class.forName("com.applovin.communicator.AppLovinCommunicator")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorMessage")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorSubscriber")
    }

    private fun createCallback() = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId(): String = accountNameAsSnakeCase

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Messages that arrive after the scope is cancelled are dropped.
            if (!scope.isActive) return

            // Mapping and emitting run in a launched coroutine, so the AppLovin callback returns
            // without waiting for collectors.
            scope.launch {
                val model = createModel(message.messageData)
                this@ApplovinIlrd._events.emit(model)
            }
        }
    }

    /**
     * Maps an AppLovin revenue message bundle to an [IlrdProviderEvent].
     */
    private fun createModel(data: Bundle): IlrdProviderEvent {
        val rawAdFormat : String? = data.getString("ad_format")

        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = if (data.containsKey("revenue")) data.getDouble("revenue") else null,
            currencyCode = null,
            precision = data.getString("precision"),
            countryCode = data.getString("country_code"),
            networkName = data.getString("network_name"),
            adUnitId = data.getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id"),
            rawAdFormat = rawAdFormat,
            adFormat = rawAdFormat?.toAdType(),
            creativeId = data.getString("creative_id"),
            networkPlacement = data.getString("network_placement"),
            userSegment = data.getString("user_segment"),
            id = data.getString("id")
        )
    }

    companion object {
        /**
         * Communicator topic carrying AppLovin MAX revenue events.
         */
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
        /**
         * Compared with AppLovinSdk.VERSION_CODE to choose how the communicator is obtained.
         */
        private const val SDK_VERSION_13_2 = 13_02_00_00
        private val logger = CXLogger.forComponent("ApplovinIlrd")

        @VisibleForTesting
        internal fun String.toAdType(): AdType? {
            return if (startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen")) {
                AdType.AppOpen
            } else if (startsWithIgnoreCase("inter")) {
                AdType.Interstitial
            } else if (startsWithIgnoreCase("reward")) {
                AdType.Rewarded
            } else if (startsWithIgnoreCase("banner")) {
                AdType.AdView.Banner
            } else if (startsWithIgnoreCase("mrec")) {
                AdType.AdView.MREC
            } else if (startsWithIgnoreCase("native")) {
                AdType.Native
            } else {
                logger.w("Unknown AppLovin ad format: $this")
                null
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String) = startsWith(prefix, ignoreCase = true)
    }
}
