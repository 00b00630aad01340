package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the in-session [Config] as immutable [ConfigSnapshot]s.
 * Readers obtain the [current] snapshot and observe it via [snapshots]; writers [apply] a candidate under a mutex,
 * deciding from the held [ConfigRevision] (or, without revisions, the fetch clock) whether the candidate is
 * [newer][Order.Newer], [older][Order.Older], or the [same][Order.Same] config. Each accepted candidate is published as
 * a new [ConfigSnapshot] at the next [ConfigSnapshot.generation], with its cold-start fields pinned by
 * [ConfigFieldPolicy]; generation 1 is the initial config.
 *
 * The [timeProvider] is injected so snapshot timestamps are testable.
 *
 * [applyCandidate] validates a non-Init candidate structurally before applying it: missing bidders, a blank auction
 * endpoint, or an empty ad-unit list yields [ApplyResult.Rejected] and the current config is kept.
 */
internal class ConfigStore(
    initialConfig: Config,
    initialRevision: ConfigRevision? = initialConfig.configRevision,
    private val telemetry: ConfigApplyTelemetry = ConfigApplyTelemetry.None,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val localApplyFlag: () -> Boolean = ::localInSessionConfigApplyFlag,
) {
    companion object {
        /** Candidate behind the held version. */
        const val REASON_OLDER_VERSION = "older_version"

        /** Candidate not newer by fetch clock (no revisions to compare). */
        const val REASON_OLDER_FETCH = "older_fetch"

        /** The server turned in-session apply off; non-Init candidates are refused. */
        const val REASON_APPLY_STOPPED = "apply_stopped"

        /** Structural-reject cause: candidate carries no bidders. */
        const val CAUSE_NO_BIDDERS = "no_bidders"

        /** Structural-reject cause: candidate carries a blank auction endpoint. */
        const val CAUSE_NO_AUCTION_ENDPOINT = "no_auction_endpoint"

        /** Structural-reject cause: candidate carries no ad units. */
        const val CAUSE_NO_AD_UNITS = "no_ad_units"
    }

    private val logger = CXLogger.forComponent("ConfigStore")
    private val mutex = Mutex()
    /**
     * Mutated only inside apply under mutex, so it needs no lock of its own.
     */
    private val firstSeenInitData = mutableMapOf<AdNetwork, Bundle>()
    /**
     * A zero initial revision is stored as null, so the first comparison falls back to the fetch
     * clock.
     */
    val initial: ConfigSnapshot = ConfigSnapshot(
        generation = 1,
        revision = initialRevision.takeIf { it?.isZero() == false },
        fetchedAtMs = timeProvider.currentTime(),
        config = initialConfig,
        source = ApplySource.Init,
        fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime(),
    )
    /**
     * StateFlow conflates, so a collector may skip intermediate generations and see only the
     * latest.
     */
    private val _snapshots = MutableStateFlow(initial)
    val snapshots: StateFlow<ConfigSnapshot> = _snapshots.asStateFlow()

    /**
     * Applied verdicts of non-Init applies whose telemetry is deferred until [reportAppliedThrough] confirms their
     * snapshot generation, or dropped by [discardPendingApplied].
     *
     * Synchronized on itself: `apply` enqueues while already holding [mutex].
     */
    private val pendingApplied = ArrayDeque<PendingApplied>()

    /**
     * The server-carried apply switch: seeded from the initial config and turned off when an accepted non-Init
     * candidate explicitly sets it to false.
     */
    @Volatile
    private var serverApplySwitch: Boolean = initial.config.inSessionConfigApplyEnabled == true

    /** The latest published config snapshot. */
    val current: ConfigSnapshot
        get() = _snapshots.value

    /**
     * Whether in-session config apply is enabled: the server switch is on OR the local debug override forces it on.
     */
    val inSessionConfigApplyEnabled: Boolean
        get() = serverApplySwitch || localApplyFlag()

    /** True when the initial config enabled in-session apply but it is no longer enabled. */
    private val applyStopped: Boolean
        get() = initial.config.inSessionConfigApplyEnabled == true && !inSessionConfigApplyEnabled

    /** One queued Applied verdict awaiting a report that reaches its snapshot's generation. */
    private class PendingApplied(val source: ApplySource, val result: ApplyResult.Applied, val snapshot: ConfigSnapshot)

    /**
     * Validates [candidate] before it tries to become the held config: a structurally unusable candidate (missing
     * bidders, a blank auction endpoint, or an empty ad-unit list) is [ApplyResult.Rejected] and the current config is
     * kept; otherwise this is [apply]. The rejection names its cause (the constants above). Init candidates bypass
     * validation.
     */
    suspend fun applyCandidate(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        /**
         * Init candidates skip validation, so the initial config is held even if it has no
         * bidders, endpoint or ad units.
         */
        val rejectCause = if (source != ApplySource.Init) structuralRejectCause(candidate) else null
        if (rejectCause != null) {
            logger.w("Config from ${source.wireName} rejected ($rejectCause); keeping the current config")
            // A rejected candidate is still returned when telemetry is off; only the report is
            // suppressed.
            if (inSessionConfigApplyEnabled) {
                telemetry.onCandidateRejected(source, rejectCause)
            }
            return ApplyResult.Rejected(rejectCause)
        }
        return apply(candidate, revision, source, fetchedAtMs, fetchedAtElapsedRealtimeMs)
    }

    /** Why [candidate] is structurally unusable in-session, or null when usable. */
    private fun structuralRejectCause(candidate: Config): String? = when {
        candidate.bidders.isEmpty() -> CAUSE_NO_BIDDERS
        candidate.auctionEndpointUrl.isBlank() -> CAUSE_NO_AUCTION_ENDPOINT
        candidate.adUnits.isEmpty() -> CAUSE_NO_AD_UNITS
        else -> null
    }

    /**
     * Offers [candidate] with its [revision] to the store under the mutex. A non-Init candidate is refused while
     * in-session apply is stopped; otherwise a candidate that is the same as the held one is [ApplyResult.NoOp], an
     * older one is [ApplyResult.Rejected] with its reason, and a newer one is published as a new [ConfigSnapshot] at the
     * next generation and returned as [ApplyResult.Applied] carrying the [ConfigFieldPolicy.diff] against the held
     * config.
     *
     * When the candidate omits the apply switch, it adopts the held snapshot's value.
     *
     * Applied verdicts of non-Init applies are queued for [reportAppliedThrough]; every other verdict goes to
     * telemetry right away. Telemetry fires only while in-session apply is enabled.
     */
    suspend fun apply(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        val applied = mutex.withLock {
            val currentSnapshot = _snapshots.value
            when {
                // Init candidates bypass the stop, so a fresh initial config can still land after
                // the server turned apply off.
                source != ApplySource.Init && applyStopped ->
                    ApplyResult.Rejected(REASON_APPLY_STOPPED) to currentSnapshot

                else -> when (val order = order(currentSnapshot, revision, fetchedAtElapsedRealtimeMs)) {
                    // Same and Older return the held snapshot, so the log and telemetry below
                    // report the existing generation.
                    Order.Same -> ApplyResult.NoOp to currentSnapshot
                    is Order.Older -> ApplyResult.Rejected(order.reason) to currentSnapshot
                    Order.Newer -> {
                        // An undeclared switch keeps the held snapshot's value.
                        val effective = when {
                            // Only a null switch is filled in; an explicit true or false from the
                            // candidate is kept as is.
                            candidate.inSessionConfigApplyEnabled != null -> candidate
                            else -> candidate.copy(
                                inSessionConfigApplyEnabled = currentSnapshot.config.inSessionConfigApplyEnabled,
                            )
                        }

                        // Remember the first-seen init data of bidders that were not in the initial config.
                        for ((network, bidder) in effective.bidders) {
                            // Bidders present in the initial config are skipped here; their init
                            // data comes from initial.config inside pinCold.
                            if (network !in initial.config.bidders) {
                                // getOrPut keeps the first init data seen for a network; later
                                // candidates carrying different init data for it do not replace
                                // it.
                                firstSeenInitData.getOrPut(network) { bidder.initData }
                            }
                        }
                        // Generations rise by one per accepted candidate only; NoOp and Rejected
                        // leave the held generation unchanged, e.g. held 3 plus an applied
                        // candidate gives 4.
                        val generation = currentSnapshot.generation + 1
                        val snapshot = ConfigSnapshot(
                            generation = generation,
                            revision = revision.takeIf { it != null && !it.isZero() },
                            fetchedAtMs = fetchedAtMs,
                            config = ConfigFieldPolicy
                                .pinCold(
                                    initial.config,
                                    effective,
                                    firstSeenInitData,
                                ),
                            source = source,
                            fetchedAtElapsedRealtimeMs = fetchedAtElapsedRealtimeMs,
                        )
                        // The diff compares the held config with the candidate before cold
                        // pinning, so it may list cold fields whose published value did not
                        // change.
                        val result =
                            ApplyResult.Applied(ConfigFieldPolicy.diff(currentSnapshot.config, effective))
                        // Defer the verdict until a confirmed report reaches this generation.
                        if (source != ApplySource.Init && inSessionConfigApplyEnabled) {
                            // Queued while mutex is held, so queue order matches generation order
                            // across concurrent applies.
                            synchronized(pendingApplied) {
                                pendingApplied.addLast(
                                    PendingApplied(source, result, snapshot),
                                )
                            }
                        }
                        // An explicit false from a non-Init candidate turns the server switch off.
                        if (source != ApplySource.Init && candidate.inSessionConfigApplyEnabled == false) {
                            // Checks the raw candidate rather than effective, so an adopted false
                            // from the held snapshot never counts as a new switch-off.
                            serverApplySwitch = false
                        }
                        // Published last, after the queue entry and switch update, so a reader
                        // that sees this generation already has its pending verdict queued.
                        _snapshots.value = snapshot
                        result to snapshot
                    }
                }
            }
        }

        val (result, publishedSnapshot) = applied
        logger.i("apply(source=${source.wireName}) -> ${result.wireName} (generation=${publishedSnapshot.generation}, revision=${publishedSnapshot.revision})")
        // Non-Init Applied verdicts are reported through reportAppliedThrough instead.
        val deferred = result is ApplyResult.Applied && source != ApplySource.Init
        // Read after the mutex is released, so a switch turned off by this very apply already
        // suppresses its telemetry.
        if (!deferred && inSessionConfigApplyEnabled) {
            telemetry.onApplyResult(source, result, publishedSnapshot)
        }
        return result
    }

    /**
     * Reports to telemetry, in queue order, every queued Applied verdict whose snapshot generation is at most
     * [generation], removing them from the queue.
     */
    fun reportAppliedThrough(generation: Int) {
        // Entries are collected under the lock but reported outside it, so telemetry callbacks
        // never run while pendingApplied is held.
        val due = synchronized(pendingApplied) {
            buildList {
                // Stops at the first entry past generation, so an older entry queued behind a
                // newer one stays until a later report reaches both.
                while (pendingApplied.firstOrNull()?.let { it.snapshot.generation <= generation } == true) {
                    add(pendingApplied.removeFirst())
                }
            }
        }
        due.forEach { telemetry.onApplyResult(it.source, it.result, it.snapshot) }
    }

    /** Drops every queued Applied verdict without reporting it. */
    fun discardPendingApplied() {
        // Verdicts dropped here are never reported, even if a later reportAppliedThrough reaches
        // their generation.
        synchronized(pendingApplied) { pendingApplied.clear() }
    }

    /** The ordering decision of a candidate against the held snapshot. */
    private sealed class Order {
        /** Same config already held; no new generation. */
        object Same : Order()
        /**
         * The candidate replaces the held config at the next generation.
         */
        object Newer : Order()
        /**
         * reason is one of the REASON_ constants and goes into ApplyResult.Rejected.
         */
        class Older(val reason: String) : Order()
    }

    /**
     * Decides [candidateRevision] vs. the held snapshot's revision (zero revisions count as absent). With both present:
     * when they name different algorithms, the higher version wins; otherwise the candidate is newer when the held
     * revision is behind it, older when its version is lower, and the same otherwise. When either is absent, the
     * candidate is newer only if its device-clock fetch time is strictly later than the held snapshot's.
     */
    private fun order(
        current: ConfigSnapshot,
        candidateRevision: ConfigRevision?,
        candidateFetchedAtElapsedRealtimeMs: Long
    ): Order {
        // A zero revision is treated as absent, so a zero on either side falls through to the
        // fetch-clock comparison.
        val candidate = candidateRevision?.takeIf { !it.isZero() }
        val held = current.revision?.takeIf { !it.isZero() }

        return when {
            held != null && candidate != null -> when {
                // The algorithm check only applies when both algorithms are set; a null on either
                // side uses isBehind below.
                held.algorithm != null && candidate.algorithm != null && held.algorithm != candidate.algorithm ->
                    // Across different algorithms only the version decides.
                    when {
                        candidate.version > held.version -> Order.Newer
                        candidate.version < held.version -> Order.Older(REASON_OLDER_VERSION)
                        else -> Order.Same
                    }

                // isBehind is asked first, so the candidate wins even when its version equals the
                // held one.
                held.isBehind(candidate) -> Order.Newer
                // An equal version that isBehind did not favour ends as Same, not Older.
                candidate.version < held.version -> Order.Older(REASON_OLDER_VERSION)
                else -> Order.Same
            }

            // Uses the elapsed-realtime clock, not wall time, so changes to the device clock do
            // not reorder fetches; e.g. held 5000 ms and candidate 5000 ms gives Older.
            candidateFetchedAtElapsedRealtimeMs > current.fetchedAtElapsedRealtimeMs -> Order.Newer
            // An equal or earlier fetch clock loses.
            else -> Order.Older(REASON_OLDER_FETCH)
        }
    }
}
