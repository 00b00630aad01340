package io.cloudx.sdk.internal.tracker

/**
 * Upper bound on failure records kept per bidder in the deque.
 */
private const val MAX_RETAINED_BIDDER_LOAD_FAILURES = 10
