/*
 * Builds interstitial and rewarded wrappers around a mediator's ad for one mediation attempt. Each
 * path first checks that the readiness registry reports the attempt's mediator as ready. It then
 * looks up that mediator's factory by name and builds params from the application context, ad unit
 * id and attempt extras. The result is wrapped together with the attempt's lifecycle tracker.
 * Failures come back as a failed result rather than a throw, except coroutine cancellation.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

internal class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val readiness: MediatorReadinessRegistry,
) {
    /**
     * Only the application context is kept, so this factory holds on to no activity.
     */
    private val appContext = context.applicationContext

    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> = create(attempt) {
        // A mediator that is not ready fails as an initialization error before any factory is
        // touched.
        if (!readiness.isReady(attempt.mediatorName)) return@create unavailable(attempt, "has not initialized")
        val factory = factories.interstitials[attempt.mediatorName]
            ?: return@create unavailable(attempt, "has no interstitial factory")
        // The last argument is built from the mediator name, e.g. "FooInterstitialMediator" for
        // the name Foo.
        val params = factory.create(
            MediatorParamsFactory.createInterstitialParams(
                appContext,
                adUnitId,
                attempt.mediatorExtras,
                "${attempt.mediatorName}InterstitialMediator",
            )
        )
        InterstitialMediatorWrapper(adUnitId, params, adLifecycleTracker).toSuccess()
    }

    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> = create(attempt) {
        if (!readiness.isReady(attempt.mediatorName)) return@create unavailable(attempt, "has not initialized")
        val factory = factories.rewardedAds[attempt.mediatorName]
            ?: return@create unavailable(attempt, "has no rewarded factory")
        val params = factory.create(
            MediatorParamsFactory.createRewardedParams(
                appContext,
                adUnitId,
                attempt.mediatorExtras,
                "${attempt.mediatorName}RewardedMediator",
            )
        )
        RewardedMediatorWrapper(adUnitId, params, adLifecycleTracker).toSuccess()
    }

    /**
     * Runs a creation step and turns any thrown exception, or a linkage error such as a missing
     * mediator class, into a MEDIATOR_INTERNAL_ERROR failure. Cancellation is rethrown so a
     * cancelled coroutine still stops.
     */
    private inline fun <T> create(
        attempt: Config.MediatorAttempt,
        block: () -> CXResult<T>,
    ): CXResult<T> =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: LinkageError) {
            failedCreation(attempt, error)
        } catch (error: Exception) {
            failedCreation(attempt, error)
        }

    private fun unavailable(attempt: Config.MediatorAttempt, reason: String) =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
            message = "${attempt.mediatorName} mediator $reason",
        )

    /**
     * When the error has no message, the text falls back to its class name, e.g. "Failed to create
     * Foo mediator: IllegalStateException".
     */
    private fun failedCreation(attempt: Config.MediatorAttempt, error: Throwable) =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            message = "Failed to create ${attempt.mediatorName} mediator: ${error.message ?: error::class.java.simpleName}",
            cause = error,
        )
}
