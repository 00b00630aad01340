package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Controller for the Test Ad Debugger screen.
 *
 * It holds the screen's state machine for a single test-ad slot: it tracks a load and a show
 * from the ad callbacks and records the outcome as [status].
 *
 * @param uptimeMillis clock used to measure the latency from a load request to its outcome.
 */
internal class DebuggerTestAdController(
    private val uptimeMillis: () -> Long
) {

    /** The interaction phase of the single test-ad slot. */
    internal enum class Phase { Idle, Loading, Loaded, Showing }

    /** How a load request concluded. */
    internal sealed class LoadResult {

        /** The ad filled; [latencyMs] is the time from the load request to [onLoaded]. */
        internal data class Filled(
            val networkName: String,
            val networkPlacement: String?,
            val revenue: Double,
            val latencyMs: Long?
        ) : LoadResult()

        /** The ad failed to load. */
        internal data class Failed(val error: CloudXError, val latencyMs: Long?) : LoadResult()
    }

    /**
     * Immutable snapshot of everything the screen needs to render.
     *
     * @param phase where the slot is in its interaction flow.
     * @param result the outcome of the most recent load request, or `null` if none has run (or the
     * session was reset). Cleared when a new load starts.
     * @param awaitsShow `true` once a fill is loaded and waiting for an explicit show.
     * @param events the most recent callback events, newest first, capped at [MAX_EVENTS].
     */
    internal data class Status(
        val phase: Phase = Phase.Idle,
        val result: LoadResult? = null,
        val awaitsShow: Boolean = false,
        val events: List<String> = emptyList()
    ) {
        /** A load may be started from [Phase.Idle], or from [Phase.Loaded] when no show is pending. */
        val canLoad: Boolean get() = phase == Phase.Idle || phase == Phase.Loaded && !awaitsShow

        /** A show is available once a fill is loaded and awaiting a show. */
        val canShow: Boolean get() = phase == Phase.Loaded && awaitsShow
    }

    private val _status = MutableStateFlow(Status())

    /** Observable screen state. */
    val status: StateFlow<Status> = _status.asStateFlow()

    private var loadStartedAt: Long? = null

    /**
     * Marks a load request started.
     *
     * @return `true` if the load should be dispatched to the SDK, or `false` if one is not
     * permitted in the current phase.
     */
    fun onLoadRequested(): Boolean {
        // The phase gate rejects overlapping loads and a load over a pending show, so the caller
        // must skip dispatch when this returns false.
        if (!_status.value.canLoad) return false
        // Stamped before the state changes so the outcome callbacks can always measure against
        // this request.
        loadStartedAt = uptimeMillis()
        // The previous result is dropped here, so the screen never pairs an old outcome with a new
        // load.
        _status.update { it.copy(phase = Phase.Loading, result = null, awaitsShow = false) }
        return true
    }

    /**
     * Records a successful fill.
     *
     * @param ad metadata of the loaded ad.
     * @param awaitsShow `true` when the ad waits for an explicit show, `false` otherwise.
     */
    fun onLoaded(ad: CloudXAd, awaitsShow: Boolean) {
        // Latency is null when no load start is recorded, for example after reset() or a second
        // callback for the same load. A load requested at 1000 and filled at 1250 gives 250.
        val latency = loadStartedAt?.let { uptimeMillis() - it }
        // Cleared so a repeated or late callback cannot report a latency measured from a stale
        // start.
        loadStartedAt = null
        _status.update {
            it.copy(
                phase = Phase.Loaded,
                result = LoadResult.Filled(ad.networkName, ad.networkPlacement, ad.revenue, latency),
                awaitsShow = awaitsShow,
                events = prepend(it.events, "Loaded from ${ad.networkName}" + (latency?.let { ms -> " in $ms ms" } ?: ""))
            )
        }
    }

    /** Records a load failure. The slot returns to [Phase.Idle] so the load can be retried. */
    fun onLoadFailed(error: CloudXError) {
        // Same measurement as onLoaded; a failure with no recorded start keeps a null latency.
        val latency = loadStartedAt?.let { uptimeMillis() - it }
        loadStartedAt = null
        _status.update {
            it.copy(
                phase = Phase.Idle,
                result = LoadResult.Failed(error, latency),
                awaitsShow = false,
                events = prepend(it.events, "Load failed: ${error.code.name}")
            )
        }
    }

    /**
     * Marks a show request started.
     *
     * @return `true` if the show should be dispatched to the SDK, or `false` if no fill is ready.
     */
    fun onShowRequested(): Boolean {
        if (!_status.value.canShow) return false
        // awaitsShow is cleared at once so canShow turns false and a second tap cannot dispatch
        // the same ad twice.
        _status.update { it.copy(phase = Phase.Showing, awaitsShow = false, events = prepend(it.events, "Show requested")) }
        return true
    }

    /** Records that the creative displayed successfully. */
    fun onDisplayed() = event("Displayed")

    /** Records a display failure; the slot returns to [Phase.Idle]. */
    fun onDisplayFailed(error: CloudXError) {
        // The last load result is kept so the screen still shows what was filled before the
        // display failed.
        _status.update { it.copy(phase = Phase.Idle, events = prepend(it.events, "Display failed: ${error.code.name}")) }
    }

    /** Records that the ad was dismissed/hidden and returns the slot to [Phase.Idle]. */
    fun onHidden() {
        _status.update { it.copy(phase = Phase.Idle, events = prepend(it.events, "Hidden")) }
    }

    /** Records a creative tap. */
    fun onClicked() = event("Clicked")

    /** Records an expansion. */
    fun onExpanded() = event("Expanded")

    /** Records a collapse. */
    fun onCollapsed() = event("Collapsed")

    /** Records a rewarded grant. */
    fun onRewarded(reward: CloudXReward) = event("Rewarded ${reward.amount} ${reward.label}")

    /** Records an expiry. */
    fun onExpired() = event("Expired")

    /** Clears the slot and the event log so the next load starts from a clean state. */
    fun reset() {
        loadStartedAt = null
        // Replacing the whole value also discards the event log and any pending show.
        _status.value = Status()
    }

    /**
     * Passive callbacks only log and never change phase or result.
     */
    private fun event(text: String) = _status.update { it.copy(events = prepend(it.events, text)) }

    /**
     * Newest first, capped at MAX_EVENTS; the eleventh event drops the oldest one. Returns a new
     * list so each Status stays an immutable snapshot.
     */
    private fun prepend(events: List<String>, text: String): List<String> =
        (listOf(text) + events).take(MAX_EVENTS)

    companion object {
        const val MAX_EVENTS = 10
    }
}
