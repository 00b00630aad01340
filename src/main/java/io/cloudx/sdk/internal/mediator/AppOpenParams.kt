package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorParams

/**
 * Provides params needed **but not limited** to load ad.
 */
internal class AppOpenParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger
) : AdParams(context, serverExtras, logger), CloudXAppOpenMediatorParams
