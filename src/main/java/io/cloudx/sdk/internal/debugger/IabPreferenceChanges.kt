package io.cloudx.sdk.internal.debugger

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Flow helper that emits Unit whenever any of the provided IAB SharedPreferences change,
 * or when the preferences are cleared (null key).
 */
internal fun iabPreferenceChanges(prefs: SharedPreferences, keys: Set<String>): Flow<Unit> = callbackFlow {
    // The listener is held in a local because SharedPreferences keeps listeners weakly; this
    // flow's scope holds the strong reference until close.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in keys) {
            // trySend never suspends inside the callback; a full buffer drops the signal.
            trySend(Unit)
        }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // Unregisters on cancellation, so collectors must not outlive the preferences.
    awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
