/*
 * Loads the banner through its load pipeline and returns that CXResult.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult

internal suspend fun VastBidBanner.loadResult(): CXResult<Unit> =
    loadPipeline()
