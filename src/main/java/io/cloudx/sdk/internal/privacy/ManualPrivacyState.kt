/*
 * Keeps process-wide, in-memory overrides for user consent and do-not-sell; setting either value
 * first runs the single onChanged callback, then every registered listener.
 */
package io.cloudx.sdk.internal.privacy

/**
 * In-memory override for privacy signals.
 */
internal object ManualPrivacyState {
    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            // Notifies on every assignment, even one that repeats the current value.
            notifyChanged()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    @Volatile
    var onChanged: (() -> Unit)? = null

    private val onChangedListeners = mutableListOf<() -> Unit>()

    fun addOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            // A listener already registered is not added again, so it runs once per change.
            if (!onChangedListeners.contains(listener)) {
                onChangedListeners.add(listener)
            }
        }
    }

    fun removeOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            onChangedListeners.remove(listener)
        }
    }

    private fun notifyChanged() {
        onChanged?.invoke()
        // Snapshot copy to avoid concurrent modification if callbacks add/remove listeners.
        val snapshot = synchronized(onChangedListeners) { onChangedListeners.toList() }
        for (listener in snapshot) listener()
    }

    fun clear() {
        // Callbacks are dropped before the values are reset, so the two null assignments below
        // notify no one.
        onChanged = null
        synchronized(onChangedListeners) { onChangedListeners.clear() }
        hasUserConsent = null
        isDoNotSell = null
    }
}
