/*
 * Holds a suspending initialization step and runs it on invoke, returning its CXResult as is.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.CXResult

internal class InitializeModuleOutcomeRunner(
    private val initialize: suspend () -> CXResult<Unit>
) {
    suspend operator fun invoke(): CXResult<Unit> = initialize()
}
