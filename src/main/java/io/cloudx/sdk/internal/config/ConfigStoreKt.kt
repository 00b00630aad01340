@file:JvmName("ConfigStoreKt")

package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi

/**
 * Default for [ConfigStore]'s local in-session-apply override: the [CXDebugConfig] flag. Read on every
 * [ConfigStore.inSessionConfigApplyEnabled] evaluation.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
internal fun localInSessionConfigApplyFlag(): Boolean =
    CXDebugConfig.inSessionConfigApplyEnabled
