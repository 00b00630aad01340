/*
 * Runs a suspending mediator operation in the thread context the mediator asks for: main-immediate
 * for MAIN, IO for BACKGROUND, or the caller's own context otherwise.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/**
 * The block's result is returned unchanged, whichever branch runs.
 */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> T,
): T =
    when (requirement) {
        CloudXMediatorThreadRequirement.MAIN -> withMainImmediateContext { block() }
        CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
        // Any other requirement runs in the caller's context.
        else -> block()
    }
