package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.*

/**
 * Mediation Debugger entry point. Opens [DebuggerActivity] and exposes the state
 * it renders. See [DebuggerSnapshotBuilder] for how a snapshot is assembled.
 */
internal object MediationDebugger {

    internal val logger: CloudXLogger = CXLogger.forComponent("MediationDebugger")

    // One builder is shared by every snapshot call for the lifetime of this object.
    internal val builder = DebuggerSnapshotBuilder(BuildInfoProvider())

    /**
     * Open the debugger UI.
     *
     * @param context Any [Context]; a non-[Activity] context launches with
     *   `FLAG_ACTIVITY_NEW_TASK`.
     */
    fun show(context: Context) {
        logger.i("showMediationDebugger()")
        val intent = Intent(context, DebuggerActivity::class.java)
        if (context !is Activity) {
            // Starting an activity from a non-Activity context needs a new task. Without this flag
            // Android throws an exception.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The SDK's current initialization state, or [InitializationState.Uninitialized]
     * when no SDK instance exists.
     */
    internal fun getCurrentState(): InitializationState =
        CXSdk.instanceOrNull?.initState?.value ?: InitializationState.Uninitialized

    /**
     * In-memory counter bumped by [requestTestMode] so an open debugger
     * re-reads its snapshot.
     */
    private val localRevision = MutableStateFlow(0)

    /**
     * Stream that emits whenever the debugger snapshot may have changed. The sources:
     *
     * 1. The SDK session — adapter readiness revisions while initialized.
     * 2. [ManualPrivacyState] changes.
     * 3. App-scoped IAB preferences for [CMP_ROW_KEYS] ([iabPreferenceChanges]).
     * 4. [requestTestMode] calls.
     */
    fun changes(context: Context): Flow<Unit> = merge(
        sessionChanges(),
        manualPrivacyChanges(),
        iabPreferenceChanges(context.applicationContext.createIabSharedPreferences(), CMP_ROW_KEYS),
        localRevision.map { },
    )

    // Emits on every manual privacy change while collected.
    private fun manualPrivacyChanges(): Flow<Unit> = callbackFlow {
        val listener: () -> Unit = { trySend(Unit) }
        ManualPrivacyState.addOnChangedListener(listener)
        awaitClose { ManualPrivacyState.removeOnChangedListener(listener) }
    }

    // Follows the latest init state; only an initialized session has a revision to watch.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun sessionChanges(): Flow<Unit> =
        CXSdk.instanceOrNull?.initState?.flatMapLatest { state ->
            if (state is InitializationState.Initialized) {
                // Maps each revision bump to Unit, so a consumer sees only "something changed" and
                // has to rebuild the snapshot to learn what changed.
                state.sdkContext.adapterReadiness.revision.map { }
            } else {
                // Emit once so that a merged collector gets an initial signal before the SDK is
                // initialized, and again each time the state changes away from initialized.
                flowOf(Unit)
            }
        } ?: flowOf(Unit)

    /**
     * Whether a CloudX session is available for the debugger to render.
     */
    fun hasSession(): Boolean = getCurrentState() is InitializationState.Initialized

    /**
     * Record a Test Mode request through [DebuggerTestModeStore] and notify [changes].
     */
    suspend fun requestTestMode(context: Context) {
        logger.i("requestTestMode()")
        // Keep the application context so the store never holds a reference to an Activity that
        // may be destroyed.
        val appContext = context.applicationContext
        withIOContext { DebuggerTestModeStore.instance(appContext).request() }
        // Bump the counter only after the store write has finished, so a collector that re-reads
        // the snapshot sees the new request.
        localRevision.update { it + 1 }
    }

    /**
     * One-shot snapshot of the current debugger state, built on the IO dispatcher; null while the
     * SDK is not initialized.
     */
    suspend fun snapshot(context: Context): DebuggerSnapshot? = withIOContext {
        // The state is read inside the IO block, so the snapshot reflects the state at build time,
        // not at call time.
        buildSnapshot(context)
    }

    /** SharedPreferences keys whose changes drive the IAB CMP rows. */
    @VisibleForTesting
    internal val CMP_ROW_KEYS = setOf(
        "IABTCF_CmpSdkID",
        "IABTCF_TCString",
        "IABGPP_HDR_GppString",
        "IABGPP_GppSID",
    )
}
