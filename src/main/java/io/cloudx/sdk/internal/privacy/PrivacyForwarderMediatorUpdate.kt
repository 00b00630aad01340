package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import java.util.concurrent.CancellationException

/**
 * Mirrors the adapter update: errors are logged per mediator and never propagate, except
 * cancellation.
 */
internal fun PrivacyForwarder.updateMediatorPrivacy(
    settings: CXPrivacySettings,
    mediatorName: String,
    handler: CloudXMediatorPrivacyHandler,
) {
    try {
        // A settings object of another type fails here and is caught and logged below.
        val mediatorSettings = settings as CloudXMediatorPrivacySettings
        handler.updatePrivacySettings(
            MediatorParamsFactory.createPrivacyParams(
                context,
                mediatorSettings,
                "${mediatorName}PrivacyHandler",
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: LinkageError) {
        // Catches LinkageError separately, since the Exception branch would not match it.
        logger.e("Failed to update privacy for $mediatorName mediator", e)
    } catch (e: Exception) {
        logger.e("Failed to update privacy for $mediatorName mediator", e)
    }
}
