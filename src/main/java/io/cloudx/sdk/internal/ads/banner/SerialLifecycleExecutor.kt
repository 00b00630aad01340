package io.cloudx.sdk.internal.ads.banner

/**
 * A small serial executor running tasks through a caller-provided dispatcher.
 *
 * A drain is dispatched only when work arrives and none is already scheduled, so at most one drain
 * runs at a time. Task failures are reported to [onTaskFailure] and do not stop the queue.
 */
internal class SerialLifecycleExecutor(
    private val dispatch: (() -> Unit) -> Unit,
    private val onTaskFailure: (Exception) -> Unit,
) {
    private val lock = Any()
    private val tasks = ArrayDeque<() -> Unit>()
    private var drainScheduled = false

    fun execute(task: () -> Unit) {
        // Enqueueing and claiming the drain happen under one lock, so two callers cannot both
        // dispatch a drain.
        val shouldSchedule = synchronized(lock) {
            tasks.addLast(task)
            if (drainScheduled) false else {
                drainScheduled = true
                true
            }
        }
        if (shouldSchedule) {
            // Dispatched outside the lock so a dispatcher that runs the drain inline cannot
            // deadlock.
            dispatch(::drain)
        }
    }

    internal fun drain() {
        try {
            while (true) {
                // Each task is taken under the lock but run outside it, so tasks may call execute
                // without blocking.
                val task = synchronized(lock) { tasks.removeFirstOrNull() }
                    ?: return
                try {
                    task()
                } catch (error: Exception) {
                    onTaskFailure(error)
                }
            }
        } finally {
            // Clearing the flag and checking for leftovers in one lock step covers a task that
            // arrived after the last poll, which would otherwise sit with no drain scheduled.
            val shouldReschedule = synchronized(lock) {
                drainScheduled = false
                if (tasks.isEmpty()) {
                    false
                } else {
                    drainScheduled = true
                    true
                }
            }
            if (shouldReschedule) {
                dispatch(::drain)
            }
        }
    }
}
