package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult

/** Runs the fullscreen-video [loadPipeline] and returns its result. */
internal suspend fun VastFullscreenAd.loadPipelineResult(): CXResult<Unit> = loadPipeline()
