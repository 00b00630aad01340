/*
 * Keeps one NeftaState in memory and mirrors it to a JSON file. create reads the file on the IO
 * context, falling back to NeftaState.EMPTY when the file is missing or unreadable, then builds
 * the repository around that state. save replaces the in-memory value at once and queues a file
 * write on a scope that runs one coroutine at a time, so readers of state see the new value before
 * the file does. cancel drops queued writes that have not yet run.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val KEY_NUID = "nuid"
private const val KEY_SESSION_ID = "session_id"
private const val KEY_LAST_ACTIVE_TIMESTAMP = "last_active_timestamp"
private const val KEY_SESSION_START_TIME = "session_start_time"
private const val KEY_AD_OPPORTUNITY_ID = "ad_opportunity_id"

/**
 * Repository holding the current Nefta state in memory and persisting it to a file.
 */
class CXNeftaStateRepository(
	initialState: NeftaState,
	private val file: File,
	private val scope: CoroutineScope = ThreadUtils.createScope(
		"CXNeftaStateRepository",
		ThreadUtils.IODispatcher.limitedParallelism(1)
	)
) {

	private val logger = CXLogger.forComponent("CXNeftaStateRepository")

	@Volatile
	var state: NeftaState = initialState
		private set

	fun cancel() {
		scope.coroutineContext.cancelChildren()
	}

	/**
	 * Callers see the new state immediately, but the write happens later and a failure is only
	 * logged, so the file may lag behind or keep an older state.
	 */
	fun save(state: NeftaState) {
		this.state = state
		scope.launch {
			// Skip writing a stale state; a newer save has already been queued.
			if (this@CXNeftaStateRepository.state != state) return@launch

			try {
				val json = JSONObject().apply {
					put(KEY_NUID, state.nuid)
					put(KEY_SESSION_ID, state.sessionId)
					put(KEY_LAST_ACTIVE_TIMESTAMP, state.lastActiveTimestamp)
					put(KEY_SESSION_START_TIME, state.sessionStartTime)
					put(KEY_AD_OPPORTUNITY_ID, state.adOpportunityId)
				}
				file.writeText(json.toString())
			} catch (e: Exception) {
				logger.w("Failed to save nefta state", e)
			}
		}
	}

	companion object {
		suspend fun create(context: Context): CXNeftaStateRepository {
			// noBackupFilesDir keeps the file out of Android auto backup, so the state stays on
			// this device.
			val file = File(context.noBackupFilesDir, "cloudx_nefta_state")
			val initialState = withIOContext { loadNeftaState(file) }
			return CXNeftaStateRepository(initialState, file)
		}
	}

}

fun loadNeftaState(file: File): NeftaState {
	val logger = CXLogger.forComponent("CXNeftaStateRepository")
	return try {
		if (!file.exists()) {
			return NeftaState.EMPTY
		}
		// Text that is not valid JSON throws here and lands in the catch below, while absent keys
		// fall back to empty or zero fields.
		val json = JSONObject(file.readText())
		NeftaState(
			nuid = json.optString(KEY_NUID, ""),
			sessionId = json.optInt(KEY_SESSION_ID, 0),
			lastActiveTimestamp = json.optLong(KEY_LAST_ACTIVE_TIMESTAMP, 0),
			sessionStartTime = json.optLong(KEY_SESSION_START_TIME, 0),
			adOpportunityId = json.optInt(KEY_AD_OPPORTUNITY_ID, 0)
		)
	} catch (e: Exception) {
		logger.w("Failed to load nefta state", e)
		NeftaState.EMPTY
	}
}
