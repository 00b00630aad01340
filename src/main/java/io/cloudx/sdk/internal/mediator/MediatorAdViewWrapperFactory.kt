/*
 * Builds a banner-style ad wrapper for one mediator attempt. It looks up the ad-view factory
 * stored under the attempt's mediator name, creates a mediator from the application context and
 * the attempt's extras, and wraps it with the tracker, container, placement and custom data. Every
 * outcome except cancellation comes back as a CXResult instead of a thrown error.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory

import java.util.concurrent.CancellationException

/**
 * Creates [AdViewWrapper] instances by wrapping mediator-specific [CloudXAdViewMediator].
 */
internal class MediatorAdViewWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
) {
    /**
     * The application context is used so the wrappers do not hold a shorter-lived context such as
     * an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Creates an [AdViewWrapper] for the attempted mediator, or a failure if it has no
     * ad-view factory or creation throws.
     */
    fun create(
        adUnitId: String,
        size: CloudXAdViewSize,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        container: CXAdViewContainer,
        placement: String?,
        customData: String?,
    ): CXResult<AdViewWrapper> {
        return try {
            // No entry means no ad-view factory was resolved for this name; the return leaves
            // create at once with an initialization error.
            val factory = factories.adViews[attempt.mediatorName]
                ?: return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                    "${attempt.mediatorName} mediator has no ad-view factory",
                )

            // The params name is the mediator name plus a suffix, so "example" gives
            // "exampleAdViewMediator".
            val adViewMediator = factory.create(
                MediatorParamsFactory.createAdViewParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    cloudXAdViewSize = size,
                    mediatorExtras = attempt.mediatorExtras,
                    name = "${attempt.mediatorName}AdViewMediator",
                )
            )

            AdViewMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                mediator = adViewMediator,
                adLifecycleTracker = tracker,
                container = container,
                placement = placement,
                customData = customData,
            ).toSuccess()
        } catch (error: CancellationException) {
            // Rethrown before the Exception branch so cancellation propagates instead of becoming
            // a creation failure.
            throw error
        } catch (error: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own branch; it includes
            // NoClassDefFoundError.
            failedCreation(attempt, error)
        } catch (error: Exception) {
            failedCreation(attempt, error)
        }
    }

    /**
     * Uses the class name when the error has no message, e.g. "Failed to create example mediator:
     * NoClassDefFoundError".
     */
    private fun failedCreation(
        attempt: Config.MediatorAttempt,
        error: Throwable,
    ): CXResult.Failure = CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
        "Failed to create ${attempt.mediatorName} mediator: ${error.message ?: error.javaClass.simpleName}",
        error,
    )
}
