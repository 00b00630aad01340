package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until init resolves, then either delivers the manager via [onLoad] or routes a failure to [onLoadFailed].
 * No-op if the wrapper is destroyed within the deferred window.
 */
internal suspend fun <M> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initJob: Job,
    managerProvider: () -> M?,
    adUnitErrorProvider: () -> CloudXError?,
    isDestroyed: () -> Boolean,
    onLoad: (M) -> Unit,
    onLoadFailed: (CloudXError) -> Unit,
    onManagerUnavailable: () -> Unit,
    logger: CloudXLogger,
) {
    val initResult = initState.first { it !is InitializationState.Initializing }
    // Any settled state other than Initialized fails the load.
    if (initResult !is InitializationState.Initialized) {
        val err = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(err.formattedMessage)
        onLoadFailed(err)
        return
    }

    // Waits for the init job itself to finish, which can outlast the state turning Initialized, so
    // later lookups see its results.
    initJob.join()

    // Checked after both suspensions, since destroy can happen while waiting; no callback fires
    // then.
    if (isDestroyed()) return

    // An ad-unit error takes precedence over a manager.
    adUnitErrorProvider()?.let { error ->
        onLoadFailed(error)
        return
    }

    managerProvider()?.let { onLoad(it) } ?: onManagerUnavailable()
}
