package io.cloudx.sdk.internal

import android.content.Context

import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Warms up the slow device-signal providers in parallel so their values are already in memory
 * when they are first needed.
 *
 * Data sources, one provider each:
 *  - User-Agent
 *  - WebView info
 *  - Advertising ID
 *  - App Set ID
 *  - Mobile carrier
 *  - App info
 *  - Install ID
 *
 * Threading: a private 4-thread daemon pool, exposed as a [CoroutineDispatcher], runs the
 * warm-ups.
 */
internal object CXDeviceSignalWarmUp {

    /**
     * Core and maximum sizes are equal, so at most four warm-ups run at once and the rest wait in
     * the queue.
     */
    private const val WARM_UP_THREADS = 4
    /**
     * With core timeout enabled below, idle threads exit after ten seconds and are recreated on
     * demand.
     */
    private const val KEEP_ALIVE_SECONDS = 10L

    /**
     * The queue is unbounded, so tasks are never rejected; daemon threads do not hold the process
     * open at exit.
     */
    private val warmUpDispatcher: CoroutineDispatcher = ThreadPoolExecutor(
        WARM_UP_THREADS,
        WARM_UP_THREADS,
        KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        { r -> Thread(r, "CXSdkWarmUp").apply { isDaemon = true } },
    ).apply {
        // Letting the core threads time out when idle means the pool does not keep its
        // threads alive for the whole process lifetime.
        allowCoreThreadTimeOut(true)
    }.asCoroutineDispatcher()

    private val warmUpScope: CoroutineScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    /**
     * Launches seven independent coroutines and returns at once; one slow or failing provider does
     * not delay the others. With four threads, three wait for a free thread.
     */
    fun warmAll(appContext: Context) {
        warmUpScope.launch { UserAgentProvider.instance(appContext).warmUp() }
        warmUpScope.launch { WebViewInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }

    /** Cancels any still-running warm-up coroutines. */
    fun cancelPending() {
        // Cancels only the children, so the scope stays usable and warmAll can be called again
        // afterwards.
        warmUpScope.coroutineContext.cancelChildren()
    }
}
