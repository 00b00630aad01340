/*
 * Carries a native mediator's setup inputs: the ad unit id is exposed directly, while context,
 * server extras and logger go to AdParams.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams

internal class NativeParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXNativeAdMediatorParams
