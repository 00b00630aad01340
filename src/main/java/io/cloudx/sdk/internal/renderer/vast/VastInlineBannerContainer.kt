/*
 * Groups an inline banner's root view, tap overlay and mute control.
 */
package io.cloudx.sdk.internal.renderer.vast

internal data class VastInlineBannerContainer(
    val view: android.view.View,
    val tapOverlay: android.view.View,
    val muteControl: MuteControlView,
)
