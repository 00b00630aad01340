/*
 * A private pair of a nullable roundId and a nullable lineItemId.
 */
package io.cloudx.sdk.internal.bid

private data class Participant(
    val roundId: String?,
    val lineItemId: String?,
)
