package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.Job

/**
 * A null job counts as not running, so callers need no separate null check.
 */
private fun Job?.isRunning(): Boolean {
    return this?.isActive == true
}
