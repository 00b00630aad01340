/*
 * Specializes the fullscreen ad wrapper so App Open wrappers emit AppOpenWrapperEvent values.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
