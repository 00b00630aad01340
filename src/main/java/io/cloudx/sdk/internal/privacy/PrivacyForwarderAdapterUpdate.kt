/*
 * Forwards privacy settings to one ad network adapter's handler, tagged "<network>PrivacyHandler";
 * failures are logged, not thrown.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import java.util.concurrent.CancellationException

internal fun PrivacyForwarder.updateAdapterPrivacy(
    settings: CXPrivacySettings,
    network: AdNetwork,
    handler: CloudXAdapterPrivacyHandler,
) {
    try {
        handler.updatePrivacySettings(
            AdapterParamsFactory.createPrivacyParams(
                context,
                settings,
                "${network}PrivacyHandler",
            )
        )
    } catch (e: CancellationException) {
        // Caught first: CancellationException is an Exception and must keep propagating.
        throw e
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch.
        logger.e("Failed to update privacy for $network", e)
    } catch (e: Exception) {
        logger.e("Failed to update privacy for $network", e)
    }
}
