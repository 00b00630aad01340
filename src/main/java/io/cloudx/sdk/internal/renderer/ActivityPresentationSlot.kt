/*
 * Passes one presentation at a time from a suspending caller to an activity that Android creates
 * separately. show stores the presentation as pending and starts the activity; the activity claims
 * it with attach. detach, called when the activity is destroyed, completes the deferred that show
 * is awaiting. dismissCurrent reaches the attached activity only through a weak reference, so the
 * slot never keeps it alive.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred

/**
 * Hands a presentation to the fullscreen container [activityClass]: [show] starts it and suspends
 * until the container that took the presentation ([attach]) is gone ([detach]).
 */
internal class ActivityPresentationSlot<P : Any>(private val activityClass: Class<out Activity>) {

    /**
     * Set before startActivity because the activity can only reach the presentation through
     * attach.
     */
    @Volatile private var pending: P? = null
    @Volatile private var current: WeakReference<Activity>? = null
    /**
     * Pairs the presentation with its close signal, so detach completes only the wait of the
     * matching show.
     */
    private var dismissal: Pair<P, CompletableDeferred<Unit>>? = null

    /** Starts the container for [presentation] and suspends until it is closed. */
    suspend fun show(context: Context, presentation: P) {
        val closed = CompletableDeferred<Unit>()
        pending = presentation
        dismissal = presentation to closed
        try {
            // NEW_TASK lets a context that is not an activity start the container.
            context.startActivity(Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            closed.await()
        } finally {
            // The identity checks leave entries in place if a later show has replaced them. This
            // block runs on normal completion, on cancellation and when startActivity throws.
            if (pending === presentation) pending = null
            if (dismissal?.first === presentation) dismissal = null
        }
    }

    /** Gives [activity] the pending presentation, or null when there is none. */
    fun attach(activity: Activity): P? {
        // Handing the presentation out clears it, so a second attach for the same show gets null.
        val presentation = pending ?: return null
        pending = null
        current = WeakReference(activity)
        return presentation
    }

    /** Called when [activity] is destroyed: the [show] of its [presentation] returns. */
    fun detach(activity: Activity, presentation: P?) {
        // Clears current only if it still points at this activity, so a newer container's
        // reference survives.
        if (current?.get() === activity) current = null
        val entry = dismissal ?: return
        if (presentation != null && entry.first === presentation) {
            dismissal = null
            entry.second.complete(Unit)
        }
    }

    /** Finishes the presented container; returns whether there was one. */
    fun dismissCurrent(): Boolean {
        val activity = current?.get() ?: return false
        // An activity that is already finishing counts as none, so it is not finished twice and
        // the result is false.
        if (activity.isFinishing) return false
        activity.finish()
        return true
    }
}
