package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint

import androidx.annotation.VisibleForTesting
import androidx.webkit.ScriptHandler

/**
 * Owns one or more WebView document-start script registrations as a unit.
 *
 * Removal attempts every registration and then rethrows the first failure, if any.
 */
@VisibleForTesting
internal class DocumentStartScriptRegistration(
    private val handlers: List<ScriptHandler>,
) {
    @SuppressLint("RequiresFeature")
    fun remove() {
        var firstFailure: Exception? = null

        // A failing handler does not stop later handlers from being removed.
        handlers.forEach { handler ->
            try {
                handler.remove()
            } catch (t: Exception) {
                if (firstFailure == null) {
                    firstFailure = t
                }
            }
        }

        // Only the first exception is rethrown; later ones are dropped.
        firstFailure?.let { throw it }
    }
}
