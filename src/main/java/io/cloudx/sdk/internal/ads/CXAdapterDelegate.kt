/*
 * Joins LastErrorEvent, CloudXDestroyable and CloudXAd into one delegate type whose suspending
 * load returns a Boolean.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable

internal interface CXAdapterDelegate : LastErrorEvent, CloudXDestroyable, CloudXAd {
    suspend fun load(): Boolean
}
