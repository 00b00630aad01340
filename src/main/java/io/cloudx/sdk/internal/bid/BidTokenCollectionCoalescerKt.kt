@file:JvmName("BidTokenCollectionCoalescerKt")

package io.cloudx.sdk.internal.bid

/**
 * Default number of bounded adapter collections allowed to run concurrently.
 */
internal const val DEFAULT_LAUNCH_PARALLELISM = 4
