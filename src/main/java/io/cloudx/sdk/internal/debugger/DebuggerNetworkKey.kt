package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * A stable key for a network in the debugger.
 *
 * Known networks key by their bid-request string; [AdNetwork.Unknown] keys by
 * its raw name, so two different unknown networks are not collapsed into one.
 */
internal fun AdNetwork.debuggerKey(): String = when (this) {
    is AdNetwork.Unknown -> "unknown:$name"
    else -> toBidRequestString()
}
