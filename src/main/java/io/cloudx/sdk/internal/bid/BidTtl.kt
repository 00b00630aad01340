package io.cloudx.sdk.internal.bid

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** Lifetime of a bid whose response gives none. */
internal val DEFAULT_BID_TTL: Duration = 30.minutes
