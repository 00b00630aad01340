package io.cloudx.sdk.internal.renderer

import android.content.Context

/**
 * Factory for Static AdM fullscreen ads, backed by [StaticFullscreenAdImpl].
 */
fun StaticFullscreenAd(
    context: Context,
    adm: String,
    listener: FullscreenAd.Listener?,
): FullscreenAd<FullscreenAd.Listener> =
    StaticFullscreenAdImpl(context = context, adm = adm, listener = listener)
