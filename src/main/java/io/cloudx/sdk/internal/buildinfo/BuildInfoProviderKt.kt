@file:JvmName("BuildInfoProviderKt")

package io.cloudx.sdk.internal.buildinfo

/** Creates the default Android implementation. */
internal fun BuildInfoProvider(): BuildInfoProvider = BuildInfoProviderImpl()
