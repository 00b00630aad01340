/*
 * Tracks Nefta session state as the app process moves between foreground and background. A
 * callbackFlow bridges process lifecycle events into a buffered flow whose upstream runs on the
 * main dispatcher. The service collects that flow in its own scope: ON_START starts or resumes a
 * session, and ON_STOP records the last-active time. One mutex serializes every read-modify-write
 * of repository state. The network init call runs outside that lock.
 */
package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Session timeout duration in milliseconds. */
private val SESSION_TIMEOUT_MS = 30.toDuration(DurationUnit.MINUTES).inWholeMilliseconds

/**
 * Emits process lifecycle events from [ProcessLifecycleOwner].
 * The observer is removed when the collector goes away.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
	// The upstream runs on Dispatchers.Main.immediate because lifecycle observers must be added
	// and removed on the main thread.
	val lifecycle = ProcessLifecycleOwner.get().lifecycle
	val observer = LifecycleEventObserver { _, event ->
		trySend(event)
	}

	// A newly added observer is immediately sent the events up to the current state, so an
	// already-started process still produces ON_START.
	lifecycle.addObserver(observer)

	// Suspends until the collector is cancelled, then removes the observer.
	awaitClose {
		lifecycle.removeObserver(observer)
	}
}.buffer(Channel.BUFFERED)
	.flowOn(Dispatchers.Main.immediate)

/**
 * High-level service that manages interaction with Nefta.
 */
internal class CXNeftaService(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = { utcNowEpochMillis() },
) {
    private val logger = CXLogger.forComponent("CXNeftaService")
    private val stateMutex = Mutex()

    /** Snapshot of current state from the repository. */
    val state: NeftaState get() = stateRepo.state

    // Collection starts as soon as the service is constructed.
    private val job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP -> recordLastActive()
                else -> Unit
            }
        }
    }

    /** Cancels the lifecycle collection and the state repository. */
    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    /**
     * Increments `adOpportunityId` and returns the latest [NeftaState].
     */
    suspend fun incrementAndSnapshotState(): NeftaState {
        // The lock keeps an increment from being lost to a concurrent save from the session
        // handlers.
        return stateMutex.withLock {
            val updated = state.copy(adOpportunityId = state.adOpportunityId + 1)
            stateRepo.save(updated)
            updated
        }
    }

    private suspend fun recordLastActive() {
        stateMutex.withLock {
            val updated = state.copy(lastActiveTimestamp = clock())
            stateRepo.save(updated)
        }
    }

    private suspend fun startOrResumeSession() {
        val now = clock()

        val snapshot = stateMutex.withLock {
            val st = state
            val timeSinceLastActive = now - st.lastActiveTimestamp
            // A zero timestamp means no activity was ever recorded, so this counts as a first
            // launch.
            val isFirstLaunch = st.lastActiveTimestamp == 0L
            // For example, 29 minutes idle resumes the session, while exactly 30 minutes starts a
            // new one.
            val isTimedOut = timeSinceLastActive >= SESSION_TIMEOUT_MS

            if (!isFirstLaunch && !isTimedOut) {
                logger.d("Session resumed (inactive ${timeSinceLastActive / 1000}s, within timeout)")
                stateRepo.save(st.copy(lastActiveTimestamp = now))
                // This is a non-local return out of startOrResumeSession, and withLock still
                // releases the mutex.
                return
            }

            st
        }

        // A first launch gets session 0; otherwise session 4 becomes 5.
        val newSessionId = if (snapshot.lastActiveTimestamp == 0L) 0 else snapshot.sessionId + 1

        // If init fails or returns an empty nuid, the previous nuid is kept.
        val nuid = initNeftaSession(nuid = snapshot.nuid, sessionId = newSessionId)
            ?: snapshot.nuid

        stateMutex.withLock {
            // State is re-read under the lock, so fields not set here keep their latest values
            // while adOpportunityId resets to zero.
            stateRepo.save(
                state.copy(
                    nuid = nuid,
                    sessionId = newSessionId,
                    sessionStartTime = now,
                    lastActiveTimestamp = now,
                    adOpportunityId = 0
                )
            )
        }

        logger.d("New session started: sessionId=$newSessionId, nuid=$nuid")
    }

    // Returns the server's nuid, or null when the call fails or the nuid is empty.
    private suspend fun initNeftaSession(nuid: String, sessionId: Int): String? {
        val headers = requestProvider.buildHeaders(nuid)
        val body = requestProvider.buildInitRequest(nuid = nuid, sessionId = sessionId)
        return api.init(body, headers)
            .onFailure { logger.w("Nefta init failed: ${it.formattedMessage}") }
            .successOrNull()
            ?.nuid
            ?.takeIf { it.isNotEmpty() }
    }
}
