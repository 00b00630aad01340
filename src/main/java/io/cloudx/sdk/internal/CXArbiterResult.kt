/*
 * Holds one arbiter outcome as a plain value implementing CloudXArbiterResult.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

/**
 * Every field overrides the interface, and bidId alone may be null.
 */
internal class CXArbiterResult(
    override val id: String,
    override val platform: CloudXArbiterPlatform,
    override val platformName: String,
    override val bidId: String?,
    override val extras: Map<String, String>
) : CloudXArbiterResult
