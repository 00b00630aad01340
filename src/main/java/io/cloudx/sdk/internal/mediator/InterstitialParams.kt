/*
 * Pairs an ad unit id with the context, server extras and logger handled by AdParams, and exposes
 * them as interstitial mediator params.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams

internal class InterstitialParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger
) : AdParams(context, serverExtras, logger), CloudXInterstitialMediatorParams
