package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves and initializes configured mediators into a [MediatorFactories] bundle.
 *
 * Responsibilities:
 * - Resolves mediator factories and initializers.
 * - Initializes configured mediators.
 * - Marks per-mediator readiness in [MediatorReadinessRegistry].
 * - Tracks per-mediator initialization telemetry.
 * - Bounds initialization with the hard init timeout from config.
 *
 * Lifecycle note:
 * - This class does not own or cancel initialization coroutines; if the SDK is deinitialized
 *   while initialization is running, callers are responsible for discarding the result or retrying
 *   against the next initialized instance.
 */
internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService"),
) {

    /**
     * Resolves and initializes all enabled mediators.
     *
     * @param appContext Context used to initialize mediator SDKs.
     * @param mediatorConfigProviders Configured mediators to resolve and initialize.
     * @param mediatorReadiness Registry updated as mediators become ready or fail.
     * @param testModeEnabled Whether the host app is running in test mode.
     * @param metricsTelemetryTracker Tracks metric telemetry as initialization progresses.
     * @param eventTelemetryTracker Tracks event telemetry as initialization progresses.
     * @return Resolved mediator factories and initializers.
     */
    suspend fun resolveAndInitialize(
        appContext: Context,
        mediatorConfigProviders: List<Config.Mediator>,
        mediatorReadiness: MediatorReadinessRegistry,
        testModeEnabled: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ): MediatorFactories {
        val factories = withContext(resolverDispatcher) {
            factoryResolver.resolveMediatorFactories(
                mediatorNames = mediatorConfigProviders.mapTo(mutableSetOf()) {
                    it.mediatorName
                },
                tracker = metricsTelemetryTracker,
            )
        }

        val initStartedMs = timeProvider.uptimeMillis()
        // Counts only configured mediators that resolved to an initializer, so a configured name
        // without one is excluded; for example three configured names with two initializers gives
        // 2.
        val impactedMediatorsCount = factories.initializers.count { entry ->
            mediatorConfigProviders.any { it.mediatorName == entry.key }
        }

        // forEach calls each suspending initializeModule in turn, so mediators are initialized one
        // after another, not concurrently, and the total duration is roughly the sum of each
        // mediator's wait.
        coroutineScope {
            mediatorConfigProviders.forEach { mediator ->
                initializeModule(
                    context = appContext,
                    config = mediator,
                    initializer = factories.initializers[mediator.mediatorName],
                    readiness = mediatorReadiness,
                    testMode = testModeEnabled,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                )
            }
        }

        // Tracked only after every mediator has finished or timed out; if a coroutine is cancelled
        // earlier this metric is never sent.
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInitAll(
                duration = timeProvider.uptimeMillis() - initStartedMs,
                mediatorCount = impactedMediatorsCount,
            ),
        )

        return factories
    }

    /**
     * Initializes one mediator, marks readiness, and tracks mediator init telemetry.
     */
    internal suspend fun initializeModule(
        context: Context,
        config: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        readiness: MediatorReadinessRegistry,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ) {
        val mediatorName = config.mediatorName

        // A missing initializer is marked failed without any telemetry, unlike an initializer that
        // fails or times out.
        if (initializer == null) {
            val error = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "No initializer found for $mediatorName mediator",
            )
            logger.e(error.message)
            readiness.markFailed(mediatorName)

            return
        }

        val startedMs = timeProvider.uptimeMillis()
        logger.i("Initializing mediator for $mediatorName (hardTimeoutMs=${config.hardInitTimeoutMs ?: "none"})")

        val timeoutMs = config.hardInitTimeoutMs

        // The same initialization lambda runs with or without a deadline, so only the timeout
        // wrapper differs between the two branches.
        val result = suspend {
            awaitInitialization(
                initializer = initializer,
                context = context,
                serverExtras = config.initData,
                testMode = testMode,
                mediatorName = mediatorName,
            )
        }.let { initialization ->
            if (timeoutMs != null) {
                // withTimeoutOrNull cancels the wait when the deadline passes and yields null,
                // which is turned into a failure; a completion callback arriving later has no
                // effect on the result already recorded.
                withTimeoutOrNull(timeoutMs) { initialization() }
                    ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                        "$mediatorName mediator initialization timed out after ${timeoutMs}ms",
                    ).toFailure()
            } else {
                // With no hardInitTimeoutMs the wait is unbounded, so an initializer that never
                // invokes its callback suspends this call and, with it, resolveAndInitialize.
                initialization()
            }
        }

        when (result) {
            is CXResult.Success -> {
                readiness.markReady(mediatorName)
                logger.i("Initialized mediator for $mediatorName")
            }

            is CXResult.Failure -> {
                val error = result.error
                readiness.markFailed(mediatorName)
                logger.e(
                    "Failed to initialize mediator for $mediatorName: ${error.formattedMessage}",
                    error.cause,
                )
            }
        }

        // Duration covers the wait and the readiness and log calls, measured on uptime so
        // wall-clock changes do not skew it.
        val duration = timeProvider.uptimeMillis() - startedMs
        // Metadata may be absent, in which case all version fields are sent as null.
        val metadata = metadataResolver.metadataFor(mediatorName)
        val error = (result as? CXResult.Failure)?.error

        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = mediatorName,
                duration = duration,
                error = error?.toTelemetryError(),
                mediatorVersion = metadata?.mediatorVersion,
                mediatorSdkVersion = metadata?.mediatorSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                mediatorApiVersion = metadata?.mediatorApiVersion,
            ),
        )

        // An event is sent only for failures, including timeouts; successes produce the metric
        // alone.
        if (error != null) {
            eventTelemetryTracker.trackError(
                message = "Mediator initialization failed: $mediatorName - ${error.formattedMessage}",
                details = error.cause?.stackTraceToString(),
            )
        }
    }

    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        mediatorName: String,
    ): CXResult<Unit> {
        val initialization: suspend () -> CXResult<Unit> = {
            logger.d("Initializing $mediatorName mediator with context: $context")
            // A synchronous throw from initialize becomes a failure inside InitializeBlock, so one
            // broken mediator cannot fail the coroutineScope in resolveAndInitialize.
            InitializeBlock(
                context = context,
                serverExtras = serverExtras ?: Bundle.EMPTY,
                testMode = testMode,
                mediatorName = mediatorName,
                initializer = initializer,
                service = this,
            )()
        }

        // Reading initThreadRequirement touches the mediator class, so a missing or incompatible
        // mediator SDK surfaces here as a LinkageError, which is an Error rather than an Exception
        // and needs its own catch.
        val requirement = try {
            initializer.initThreadRequirement
        } catch (e: LinkageError) {
            return e.toInitializationFailure()
        } catch (e: Exception) {
            // Reading the thread requirement may fail if the mediator SDK is missing or broken
            return e.toInitializationFailure()
        }

        // Any requirement other than MAIN or BACKGROUND runs on the caller's current dispatcher.
        return when (requirement) {
            CloudXMediatorThreadRequirement.MAIN -> withMainContext { initialization() }
            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { initialization() }
            else -> initialization()
        }
    }

    /**
     * Converts a [Throwable] to a [CXResult.Failure] with a [CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR] code.
     */
    internal fun Throwable.toInitializationFailure(): CXResult<Unit> {
        // Falls back to the class's simple name when the throwable has no message, so the failure
        // text is never the literal "null".
        return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            "Mediator initializer threw: ${this.message ?: this.javaClass.simpleName}",
            this,
        ).toFailure()
    }

}
