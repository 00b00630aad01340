/*
 * Process-wide holder of publisher targeting; the maps are ConcurrentHashMaps, so they can be
 * written and read from different threads without extra locking.
 */
package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * Publisher-set targeting sent with bid requests: the hashed user id and the user- and app-level
 * key-values. Set through the CloudX facade.
 */
internal object SdkKeyValueState {
    @Volatile
    var hashedUserId: String? = null

    val userKeyValues: MutableMap<String, String> = ConcurrentHashMap()

    val appKeyValues: MutableMap<String, String> = ConcurrentHashMap()

}
