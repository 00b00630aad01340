@file:OptIn(io.cloudx.sdk.internal.testing.CXInternalTestingApi::class)

package io.cloudx.sdk.internal.appinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Internal class responsible for providing application information.
 *
 * This class retrieves and caches basic information about the application, such as the
 * app version, version code, and package name. It utilizes the [ContextSingleton] pattern
 * to share one instance per application context.
 *
 * The information is stored in [DeviceIdStore] and reused in subsequent calls to avoid redundant
 * queries to the package manager.
 *
 * @param appContext The application context used to retrieve app information.
 * @param buildInfo An instance of [BuildInfoProvider] that provides build-related information such as SDK version.
 * @param store An instance of [DeviceIdStore] for persisting app information. Defaults to the instance of [DeviceIdStore].
 * @param scope The coroutine scope used for background refreshes. Defaults to an IO scope.
 */
internal class AppInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val store: DeviceIdStore = DeviceIdStore.instance(appContext),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppInfoProvider"),
) {

    private val logger = CXLogger.forComponent("AppInfoProvider")

    @Volatile
    private var cachedAppInfo: AppInfo? = null

    // Deduplicates concurrent refreshes (read-then-write race) and lets the fire-and-forget
    // `warmUp()` and a suspending `appInfo` caller join the same in-flight package-manager query
    // instead of running it twice. The lock only guards the join-or-launch decision.
    @Volatile
    private var inFlight: Deferred<AppInfo>? = null
    private val lock = Any()

    suspend fun getAppInfo(): AppInfo {
        // Order of lookup: memory, then the persisted store, then the package manager. The first
        // two are cheap, and the store survives process restarts.
        val cached = cachedAppInfo ?: withIOContext {
            // Check if the app info is already persisted in the store
            val storedAppInfo = persistedOrNull()
            if (storedAppInfo != null) {
                cachedAppInfo = storedAppInfo
                storedAppInfo
            } else {
                // Slow path: fetch from PackageManager — joining any in-flight warm-up so only one
                // query ever runs, and this (off-main) call doesn't repeat a query `warmUp()` started.
                refreshAndJoin()
            }
        }
        // Note: precedence is override-over-package — see effectivePackageName() docs.
        val effectivePackageName = effectivePackageName(cached.packageName)
        // The cached instance is returned unchanged unless the override, or the blank fallback,
        // actually changes the name; only then is a copy made.
        return if (effectivePackageName == cached.packageName) {
            cached
        } else {
            cached.copy(packageName = effectivePackageName)
        }
    }

    /**
     * Best-effort background prefetch of app info (avoids the first-call PackageManager query on
     * the main thread during SDK init → load → show). Fire-and-forget; the result is cached in
     * memory for a later [getAppInfo] call, and persisted only when the package info could be read.
     * A concurrently-running [getAppInfo] joins this same in-flight query rather than issuing its own.
     */
    fun warmUp() {
        // Errors from this launch are not seen by the caller. The result reaches later getAppInfo
        // calls only through cachedAppInfo, the store, or the still-active deferred.
        scope.launch { refreshAndJoin() }
    }

    /**
     * Returns the in-flight refresh `Deferred`, launching one (and populating [cachedAppInfo] on
     * success) if none is running. Both [warmUp] and [getAppInfo] funnel through here, so the
     * package-manager read happens at most once at a time.
     */
    private suspend fun refreshAndJoin(): AppInfo {
        val deferred = synchronized(lock) {
            // An active deferred is joined; a completed or cancelled one is replaced by a new
            // launch. The check and the assignment happen under one lock, so two callers can never
            // both launch.
            inFlight?.takeIf { it.isActive } ?: scope.async { resolveAndStore() }.also { fresh ->
                inFlight = fresh
                // Clear the slot only if it still points at *this* deferred — a later refresh may
                // have already replaced it.
                fresh.invokeOnCompletion {
                    // Runs on any completion, including failure or cancellation, so a failed read
                    // never blocks later refreshes. The identity check keeps a newer deferred from
                    // being cleared by an older one's completion.
                    synchronized(lock) { if (inFlight === fresh) inFlight = null }
                }
            }
        }
        // Waiting happens outside the lock; holding it across the query would block every other
        // caller for the whole read.
        return deferred.await()
    }

    /**
     * Reads the real app info from the package manager, caches it in memory, and best-effort
     * persists it. Persists only when the package info was read successfully; a null package info
     * is still cached in memory as empty values. Cancellation propagates.
     */
    private suspend fun resolveAndStore(): AppInfo = withIOContext {
        val packageInfo = try {
            getPackageInfoCompat(appContext)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.w("Failed to retrieve app info", e)
            null
        }

        val fresh = AppInfo(
            packageName = packageInfo?.packageName ?: "",
            appVersion = packageInfo?.versionName ?: "",
            versionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it) }?.toString() ?: ""
        )
        // Cached even when built from empty strings, so this process does not query again. Blank
        // package names are still replaced by appContext.packageName in realPackageName.
        cachedAppInfo = fresh

        // Empty values are never written, so a failed read is retried in the next process instead
        // of being stored for good.
        if (packageInfo != null) {
            store.putString(KEY_PACKAGE_NAME, fresh.packageName)
            store.putString(KEY_APP_VERSION, fresh.appVersion)
            store.putString(KEY_VERSION_CODE, fresh.versionCode)
        }
        fresh
    }

    /**
     * Returns the persisted [AppInfo] if this package has been persisted before, or `null` to
     * signal the caller should fetch fresh. Keys on [KEY_PACKAGE_NAME] being present so an
     * absent value can't be confused with a legitimately-stored empty string.
     */
    private fun persistedOrNull(): AppInfo? {
        // Presence of the key decides the result, so a stored empty package name still counts as
        // persisted, while a missing version key reads as an empty string.
        if (!store.contains(KEY_PACKAGE_NAME)) return null
        return AppInfo(
            packageName = store.getString(KEY_PACKAGE_NAME) ?: "",
            appVersion = store.getString(KEY_APP_VERSION) ?: "",
            versionCode = store.getString(KEY_VERSION_CODE) ?: "",
        )
    }

    /**
     * Package-name resolution chain (precedence: cache > context).
     *
     * Retrieves and returns the real package name of the host app. Precedence:
     *  1. The in-memory cached [AppInfo] package name, when it is not blank.
     *  2. Fallback to `appContext.packageName` when the cache is empty/blank (not yet loaded,
     *     or the package info could not be read), so the payload still has a package-name value.
     *
     * This is the *real* package name and is not affected by the debug override. For the
     * *display* package name, use [effectivePackageName], which applies the override layer.
     */
    internal fun realPackageName(): String =
        cachedAppInfo?.packageName?.takeIf { it.isNotBlank() } ?: appContext.packageName

    /**
     * The package name to *display* in customer-facing surfaces. Applies the debug override
     * ([CXDebugConfig.getPackageNameOverride]) over [realPackageName], which itself falls back to
     * `appContext.packageName` when blank. When an override is set, that value is returned here;
     * [realPackageName] is untouched.
     */
    internal fun effectivePackageName(realPackageName: String = realPackageName()): String {
        // Blank values are replaced here as well because callers may pass a blank name directly,
        // for example an empty name from a failed read.
        val resolvedRealPackageName = realPackageName.takeIf { it.isNotBlank() } ?: appContext.packageName
        // A blank override is ignored, so an empty debug setting cannot hide the real package
        // name.
        val packageNameOverride = CXDebugConfig.packageNameOverride?.takeIf { it.isNotBlank() }
        return packageNameOverride ?: resolvedRealPackageName
    }

    @SuppressLint("NewApi") // buildInfo check is performed before using new API
    private fun getPackageInfoCompat(context: Context): PackageInfo {
        // On Tiramisu and later the flags overload is used in place of the deprecated int
        // overload. Flags 0 request only basic fields such as the version name and code.
        return if (buildInfo.isAtLeastTiramisu()) {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    companion object {
        private const val KEY_PACKAGE_NAME = "app_package_name"
        private const val KEY_APP_VERSION = "app_version"
        private const val KEY_VERSION_CODE = "app_version_code"

        /**
         * One provider per application context, so the cache and the in-flight slot are shared by
         * all callers.
         */
        private val singleton = ContextSingleton { AppInfoProvider(it, BuildInfoProvider()) }

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
