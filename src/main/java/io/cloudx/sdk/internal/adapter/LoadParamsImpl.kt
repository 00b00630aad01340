/*
 * Provides one shared, memberless instance wherever adapter load parameters are expected.
 */
package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

internal object LoadParamsImpl : CloudXAdapterLoadParams
