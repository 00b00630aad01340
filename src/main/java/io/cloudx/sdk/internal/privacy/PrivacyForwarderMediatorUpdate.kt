/*
 * Forwards privacy settings to one mediator's handler, tagged "<mediatorName>PrivacyHandler";
 * failures are logged, not thrown, just as on the adapter path.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import java.util.concurrent.CancellationException

internal fun PrivacyForwarder.updateMediatorPrivacy(
    settings: CXPrivacySettings,
    mediatorName: String,
    handler: CloudXMediatorPrivacyHandler,
) {
    try {
        handler.updatePrivacySettings(
            MediatorParamsFactory.createPrivacyParams(
                context,
                settings,
                "${mediatorName}PrivacyHandler",
            )
        )
    } catch (e: CancellationException) {
        // Caught first: CancellationException is an Exception and must keep propagating.
        throw e
    } catch (e: LinkageError) {
        // LinkageError is an Error, so the Exception catch below would miss it.
        logger.e("Failed to update privacy for $mediatorName mediator", e)
    } catch (e: Exception) {
        logger.e("Failed to update privacy for $mediatorName mediator", e)
    }
}
