package io.cloudx.sdk.internal.nefta

/**
 * Immutable data class representing the persisted Nefta state.
 */
data class NeftaState(
	/** User id. */
	val nuid: String,
	/** Current session id. */
	val sessionId: Int,
	/** Last activity timestamp. */
	val lastActiveTimestamp: Long,
	/** Session start time. */
	val sessionStartTime: Long,
	/** Ad opportunity id. */
	val adOpportunityId: Int
) {
	companion object {
		/**
		 * Used when nothing has been persisted or loading fails; the loader's per-field defaults
		 * match these values.
		 */
		val EMPTY = NeftaState(
			nuid = "",
			sessionId = 0,
			lastActiveTimestamp = 0L,
			sessionStartTime = 0L,
			adOpportunityId = 0
		)
	}
}
