/*
 * Holds the SDK version name and numeric code reported to adapters.
 */
@file:JvmName("AdapterParamsFactoryKt")

package io.cloudx.sdk.internal.adapter

internal const val SDK_VERSION ="4.7.0"
internal const val SDK_VERSION_CODE =4007000
