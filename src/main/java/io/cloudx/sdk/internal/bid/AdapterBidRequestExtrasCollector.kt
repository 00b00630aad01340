package io.cloudx.sdk.internal.bid

import android.os.Bundle

/**
 * Entries with a blank key are dropped rather than stored; on duplicate keys, Map already holds
 * one value each.
 */
internal fun Map<String, String>.toBundle(): Bundle {
    return Bundle().apply {
        entries.forEach { (key, value) ->
            if (key.isNotBlank())
                putString(key, value)
        }
    }
}
