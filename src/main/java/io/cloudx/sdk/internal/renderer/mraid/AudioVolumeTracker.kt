package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Watches `STREAM_MUSIC` system volume changes via a `Settings.System`
 * `ContentObserver` and dispatches the new level as a 0–100 percentage to
 * [onVolumeChanged].
 *
 * Notifications arriving within 100 ms of the last report are dropped. The
 * dispatched percentage is also deduped against the last value reported, so a
 * no-op write does not invoke the callback.
 *
 * The tracker fires a synchronous notification at [start] so a freshly
 * started observer publishes the current level without waiting for a
 * subsequent ContentObserver notification.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit,
) {
    private val logger = CXLogger.forComponent("AudioVolumeTracker")

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * -1 is never a real percentage, so the first reading always differs from it and is reported.
     */
    private var lastReportedVolume: Float = -1f
    private var lastReportTimeMs: Long = 0L
    private var isObserving = false

    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }

    /**
     * Register the observer and publish the current value synchronously. Idempotent.
     */
    fun start() {
        if (isObserving) return
        isObserving = true
        // Resetting here lets a restarted tracker report the current level immediately instead of
        // being deduped or coalesced against the previous session.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L

        // Any Settings.System change triggers this observer; the volume reading and dedupe decide
        // whether anything is reported.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            /* notifyForDescendants = */ true,
            volumeObserver,
        )
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    /** Unregister the observer. Idempotent. */
    fun stop() {
        if (!isObserving) return
        isObserving = false
        context.contentResolver.unregisterContentObserver(volumeObserver)
        logger.d("Audio volume tracking stopped")
    }

    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // Readings within 100 ms of the last report are dropped, not deferred; a change landing in
        // that window is only seen on a later notification.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) return

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A zero maximum would make the division below yield NaN or infinity, so no report is
        // made.
        if (maxVolume == 0) return

        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Example: level 7 of a 15 maximum gives 46.666668.
        val percentage = (currentVolume.toFloat() / maxVolume.toFloat()) * 100f

        if (percentage == lastReportedVolume) return

        lastReportedVolume = percentage
        // The timestamp only advances on an actual report, so deduped readings never extend the
        // coalescing window.
        lastReportTimeMs = now
        onVolumeChanged(percentage)
    }

    private companion object {
        const val COALESCE_INTERVAL_MS: Long = 100L
    }
}
