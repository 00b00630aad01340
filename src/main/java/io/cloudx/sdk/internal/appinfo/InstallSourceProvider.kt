/*
 * Finds the package name of the app that installed this app, and caches it both in memory and in a
 * persisted store. getInstallerPackage checks the in-memory flag first, then the persisted entry,
 * and only then asks the package manager on an IO context. A failed lookup is kept in memory as
 * null but is not persisted, so a new instance retries it.
 */
package io.cloudx.sdk.internal.appinfo

import android.annotation.SuppressLint
import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val store: DeviceIdStore = DeviceIdStore.instance(appContext)
) {

    private val logger = CXLogger.forComponent("InstallSourceProvider")
    @Volatile
    private var cachedInstallerPackage: String? = null
    @Volatile
    private var fetched = false

    suspend fun getInstallerPackage(): String? {
        if (fetched) {
            return cachedInstallerPackage
        }

        return withIOContext {
            // A previously persisted value (even null) is reused as is.
            if (store.contains(KEY_INSTALLER)) {
                val stored = store.getString(KEY_INSTALLER)
                cachedInstallerPackage = stored
                fetched = true
                return@withIOContext stored
            }

            val result = try {
                Result.success(resolveInstallerPackage())
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being cached as a
                // failed lookup.
                throw e
            } catch (e: Exception) {
                logger.w("Failed to resolve installer package", e)
                Result.failure(e)
            }
            cachedInstallerPackage = result.getOrNull()
            fetched = true
            // A successful null result is persisted too, and the contains check above then reuses
            // it.
            if (result.isSuccess) store.putString(KEY_INSTALLER, result.getOrNull())
            result.getOrNull()
        }
    }

    @SuppressLint("NewApi")
    private fun resolveInstallerPackage(): String? {
        val pm = appContext.packageManager
        val packageName = appContext.packageName
        // On Android R and later the install-source API is used, and earlier versions use the
        // deprecated call. A blank name becomes null.
        return if (buildInfo.isAtLeastR()) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }?.takeIf { it.isNotBlank() }
    }

    companion object {
        private val singleton: ContextSingleton<InstallSourceProvider> =
            ContextSingleton { InstallSourceProvider(it, BuildInfoProvider()) }

        fun instance(context: Context): InstallSourceProvider = singleton.get(context)
        private const val KEY_INSTALLER = "installer_package"
    }
}
