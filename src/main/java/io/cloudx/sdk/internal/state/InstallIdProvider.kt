/*
 * Hands out one random UUID per installation: it is read from DeviceIdStore, or created and
 * written there on first access, then cached in memory. installId may block on storage;
 * getInstallId returns the cache directly or moves the read to the IO dispatcher; warmUp fills the
 * cache early.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.UUID

/**
 * A random id created on first use and persisted in [DeviceIdStore], so it stays the same for the
 * app's installation.
 */
internal class InstallIdProvider(
    private val store: DeviceIdStore,
) {
    private val lock = Any()

    @Volatile
    private var cached: String? = null

    /** The install id, creating and storing it on first use. Reads storage, so it may block. */
    val installId: String
        get() = cached ?: synchronized(lock) {
            // The second cached check inside the lock stops two threads that both missed the cache
            // from creating different ids, and @Volatile makes a stored value visible to other
            // threads without taking the lock.
            cached ?: (store.getString(KEY_INSTALL_ID) ?: UUID.randomUUID().toString().also {
                store.putString(KEY_INSTALL_ID, it)
            }).also { cached = it }
        }

    suspend fun getInstallId(): String = cached ?: withIOContext { installId }

    /** Loads (or creates) the id ahead of its first use. */
    fun warmUp() {
        installId
    }

    companion object {
        private const val KEY_INSTALL_ID = "install_id"

        private val singleton = ContextSingleton { context -> InstallIdProvider(DeviceIdStore.instance(context)) }

        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
