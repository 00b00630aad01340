package io.cloudx.sdk.internal.renderer.mraid

import androidx.annotation.VisibleForTesting

/**
 * Holds a single document-start registration slot; replacing or removing it
 * always clears the slot, even if removal of the old registration fails.
 */
@VisibleForTesting
internal class DocumentStartScriptRegistry {
    private var registration: DocumentStartScriptRegistration? = null

    fun replace(newRegistration: DocumentStartScriptRegistration) {
        // If removing the old registration throws, the exception propagates and the new
        // registration is not stored, leaving the slot empty.
        remove()
        registration = newRegistration
    }

    fun remove() {
        try {
            registration?.remove()
        } finally {
            // The slot is cleared even when removal throws, so a failed registration is never
            // retried.
            registration = null
        }
    }
}
