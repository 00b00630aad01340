/*
 * Each call returns a fresh random UUID; nothing is cached.
 */
package io.cloudx.sdk.internal.state

import java.util.UUID

/** Source of the per-request session id sent with config fetches. */
internal object SessionIdProvider {
    fun newSessionId(): String = UUID.randomUUID().toString()
}
