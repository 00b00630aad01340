/*
 * Serializes a session-init event to JSON and sends it through SessionApi on a background
 * coroutine, logging the outcome instead of reporting it to the caller.
 */
package io.cloudx.sdk.internal.tracker.session

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SessionTracker(
    private val sessionApi: SessionApi,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("SessionTracker"),
) {

    private val logger = CXLogger.forComponent("SessionTracker")

    /**
     * Returns right away, and the send runs later on the scope. A failed send is only logged as a
     * warning and is not retried.
     */
    fun trackSessionInit(event: SessionEvent) {
        scope.launch {
            val result = sessionApi.send(event.toJson())
            when (result) {
                is CXResult.Success ->
                    logger.d("Session init event sent successfully")

                is CXResult.Failure ->
                    logger.w("Failed to send session init event: ${result.error}")
            }
        }
    }

}
