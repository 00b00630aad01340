package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Session timeout duration in milliseconds. */
private val SESSION_TIMEOUT_MS = 30.toDuration(DurationUnit.MINUTES).inWholeMilliseconds

/**
 * Emits process lifecycle events from [ProcessLifecycleOwner].
 * The observer is removed when the collector goes away.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
	// ProcessLifecycleOwner may only be touched from the main thread, so flowOn below moves this
	// whole block onto Dispatchers.Main.immediate.
	val lifecycle = ProcessLifecycleOwner.get().lifecycle
	val observer = LifecycleEventObserver { _, event ->
		trySend(event)
	}

	lifecycle.addObserver(observer)

	// Keeps the flow open until the collector cancels; the observer then leaves the app-wide
	// lifecycle.
	awaitClose {
		lifecycle.removeObserver(observer)
	}
}.buffer(Channel.BUFFERED)
	.flowOn(Dispatchers.Main.immediate)
