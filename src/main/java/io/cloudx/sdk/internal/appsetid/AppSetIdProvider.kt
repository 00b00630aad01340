package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Provides App Set ID from Google Play Services with caching.
 *
 * - Caches the raw value in memory and a persisted store to avoid repeated fetches
 * - Singleton per Context
 */
internal class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider")
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AppSetIdProvider")

    /**
     * Last fetched or persisted ID. Null can be a final answer here when a fetch failed or
     * returned a blank ID, so read it together with resolved.
     */
    @Volatile
    private var cached: String? = null

    /**
     * Set once a persisted or fetched value exists and never reset. It separates "no answer yet"
     * from "the answer is null".
     */
    @Volatile
    private var resolved: Boolean = false

    /**
     * The fetch currently running. Concurrent callers await it instead of starting another
     * request. Only written under lock.
     */
    @Volatile
    private var inFlight: Deferred<String?>? = null
    private val lock = Any()

    suspend fun getAppSetId(): String? {
        val persisted = peekAppSetId()
        if (resolved) {
            return cached
        }
        persisted?.let { return it }

        // Reached only when nothing is resolved. peekAppSetId has already called warmUp, so this
        // usually joins that fetch.
        return refreshAndJoin()
    }

    suspend fun peekAppSetId(): String? {
        if (resolved) {
            return cached
        }
        // Resolved is checked again after the disk read because a background fetch may have
        // finished in the meantime.
        val persisted = withIOContext { persistedOrNull() }
        if (resolved) {
            return cached
        }

        if (persisted != null) {
            // The stored value may itself be null from an earlier failed fetch. It still counts as
            // resolved, and warmUp refreshes it in the background.
            cached = persisted.value
            resolved = true
            warmUp()
            return persisted.value
        }

        warmUp()
        return null
    }

    fun warmUp() {
        scope.launch {
            refreshAndJoin()
        }
    }

    // Joins the active fetch if there is one, otherwise starts a new one.
    private suspend fun refreshAndJoin(): String? {
        val deferred = synchronized(lock) {
            // Completed deferreds are replaced, so each refresh after the last one finished
            // triggers a new request.
            inFlight?.takeIf { it.isActive } ?: scope.async {
                fetchAndStore()
            }.also { newDeferred ->
                inFlight = newDeferred
                newDeferred.invokeOnCompletion {
                    synchronized(lock) {
                        // Clears the slot only if it still holds this deferred, so a newer fetch
                        // is never dropped.
                        if (inFlight === newDeferred) {
                            inFlight = null
                        }
                    }
                }
            }
        }
        return deferred.await()
    }

    private suspend fun fetchAndStore(): String? = withIOContext {
        val appSetId = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the caller or scope is not logged and swallowed as a
            // failure.
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }

        // Failures are cached and stored as null too, so callers get null without waiting until
        // the next refresh.
        cached = appSetId
        resolved = true
        store.putString(KEY_APP_SET_ID, appSetId)
        appSetId
    }

    /**
     * contains separates a stored null (Persisted with null value) from a key never written
     * (null).
     */
    private fun persistedOrNull(): Persisted? =
        if (store.contains(KEY_APP_SET_ID)) Persisted(store.getString(KEY_APP_SET_ID)) else null

    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { cont ->
        val client = AppSet.getClient(context)
        val task = client.appSetIdInfo

        task.addOnSuccessListener { info ->
            val id = info.id?.takeIf { it.isNotBlank() }
            // The isActive check avoids resuming a continuation that was cancelled or already
            // resumed by another listener.
            if (cont.isActive) cont.resume(id)
        }
        task.addOnFailureListener { e ->
            logger.w("App Set ID request failed", e)
            if (cont.isActive) cont.resume(null)
        }
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(null)
        }
    }

    private class Persisted(val value: String?)

    companion object {
        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton = ContextSingleton { appContext ->
            AppSetIdProvider(appContext)
        }

        fun instance(context: Context): AppSetIdProvider = singleton.get(context)
    }
}
