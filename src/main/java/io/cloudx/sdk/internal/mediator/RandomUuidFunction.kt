package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.randomUUID

// Shared instance that produces a fresh random UUID on each call.
internal object RandomUuidFunction : () -> String {
    /**
     * This object holds no state, so one instance can be shared by every caller.
     */
    override fun invoke(): String = randomUUID()
}
