/*
 * Builds a native-ad wrapper for one mediator attempt. It looks up the native factory stored under
 * the attempt's mediator name, creates a mediator from the application context and the attempt's
 * extras, and wraps it with the lifecycle tracker, placement, custom data and time provider.
 * Failures come back as a CXResult, and only cancellation escapes as an exception.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXNativeAdMediator
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory

import java.util.concurrent.CancellationException

/**
 * Creates [NativeWrapper] instances by wrapping mediator-specific [CloudXNativeAdMediator].
 */
internal class MediatorNativeWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val timeProvider: TimeProviderService,
) {
    /**
     * The application context is kept, rather than whatever context was passed in.
     */
    private val appContext = context.applicationContext

    fun create(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        placement: String?,
        customData: String?,
    ): CXResult<NativeWrapper> {
        return try {
            // Without a resolved native factory for the name, create returns an initialization
            // error directly from inside the try.
            val factory = factories.nativeAds[attempt.mediatorName]
                ?: return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                    "${attempt.mediatorName} mediator has no native factory",
                )

            // The params name is the mediator name plus "NativeMediator", e.g.
            // "exampleNativeMediator".
            val nativeAdMediator = factory.create(
                MediatorParamsFactory.createNativeParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    mediatorExtras = attempt.mediatorExtras,
                    name = "${attempt.mediatorName}NativeMediator",
                )
            )

            // Unlike the ad-view path, this wrapper also receives the shared time provider.
            NativeMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                mediator = nativeAdMediator,
                tracker = tracker,
                placement = placement,
                customData = customData,
                timeProvider = timeProvider,
            ).toSuccess()
        } catch (error: CancellationException) {
            // Cancellation must not be turned into a failed result, so it is rethrown ahead of the
            // broader catches.
            throw error
        } catch (error: LinkageError) {
            // Class-linkage problems are Errors and would not be caught by the Exception branch.
            failedCreation(attempt, error)
        } catch (error: Exception) {
            failedCreation(attempt, error)
        }
    }

    /**
     * The message names the native mediator and falls back to the error's simple class name when
     * it has no message.
     */
    private fun failedCreation(
        attempt: Config.MediatorAttempt,
        error: Throwable,
    ): CXResult.Failure = CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
        "Failed to create ${attempt.mediatorName} native mediator: ${error.message ?: error.javaClass.simpleName}",
        error,
    )
}
