package io.cloudx.sdk.internal.telemetry

/** The config payload a metric was measured against, or null when it carries none. */
internal fun TelemetryMetric.originConfigPayload(): String? = when (this) {
    is TelemetryMetric.MethodLoad -> auction?.configPayload ?: configPayload
    is TelemetryMetric.MethodShow -> auction?.configPayload
    is TelemetryMetric.FillDeposited -> auction.configPayload
    is TelemetryMetric.FillAdopted -> auction.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> auction.configPayload
    is TelemetryMetric.AdapterDestroyed -> auction.configPayload
    is TelemetryMetric.BidRequest -> auction?.configPayload
    is TelemetryMetric.AdapterLoad -> auction.configPayload
    is TelemetryMetric.AdapterImpressionBeforeLoad -> auction.configPayload
    is TelemetryMetric.AdapterVisible -> auction?.configPayload
    is TelemetryMetric.AdapterClose -> auction?.configPayload
    is TelemetryMetric.AdapterError -> auction.configPayload
    is TelemetryMetric.AdExpired -> auction?.configPayload

    // SDK lifecycle + init
    is TelemetryMetric.SdkInit,
    is TelemetryMetric.CreateBanner,
    is TelemetryMetric.CreateMrec,
    is TelemetryMetric.CreateInterstitial,
    is TelemetryMetric.CreateRewarded,
    is TelemetryMetric.CreateAppOpen,
    is TelemetryMetric.CreateNative,
    is TelemetryMetric.BannerRefresh,
    is TelemetryMetric.MethodArbiter,
    is TelemetryMetric.LoadToBid,
    is TelemetryMetric.BidToAuction,
    // Runtime setters + gating
    is TelemetryMetric.SetHashedUserId,
    is TelemetryMetric.SetUserKeyValues,
    is TelemetryMetric.SetAppKeyValues,
    is TelemetryMetric.SetHasUserConsent,
    is TelemetryMetric.SetDoNotSell,
    is TelemetryMetric.LoadRejectedInflight,
    is TelemetryMetric.LoadServedCached,
    is TelemetryMetric.LoadQueuedWhileShowing,
    is TelemetryMetric.LoadRejectedConcurrency,
    is TelemetryMetric.LoadRejectedAutoRefresh,
    // Preload
    is TelemetryMetric.PreloadStarted,
    is TelemetryMetric.PreloadSkipped,
    is TelemetryMetric.PreloadCommitted,
    is TelemetryMetric.PreloadExpiredUnused,
    is TelemetryMetric.PreloadDisabled,
    // SDK init pipeline
    is TelemetryMetric.SdkInitRequest,
    is TelemetryMetric.InitHostPinUsed,
    is TelemetryMetric.ArbiterRequest,
    is TelemetryMetric.AdapterInitAll,
    is TelemetryMetric.MediatorInitAll,
    is TelemetryMetric.MediatorInit,
    is TelemetryMetric.AdapterInit,
    is TelemetryMetric.AdapterInitSoftTimeout,
    is TelemetryMetric.BidTokenCollection,
    // Token store
    is TelemetryMetric.TokenStoreHit,
    is TelemetryMetric.TokenStoreMiss,
    is TelemetryMetric.TokenStoreStale,
    is TelemetryMetric.AdapterLoadWaitedOnInit,
    is TelemetryMetric.BidTokenCollectionAll,
    // Discovery / compatibility failures
    is TelemetryMetric.AdapterDiscoveryFailure,
    is TelemetryMetric.MediatorDiscoveryFailure,
    is TelemetryMetric.MediatorCompatibilityFailure,
    is TelemetryMetric.AdapterCompatibilityFailure,
    is TelemetryMetric.GlobalAdRevenueListenerError,
    is TelemetryMetric.TimeToFirstAd,
    is TelemetryMetric.RendererError,
    // Config
    is TelemetryMetric.ConfigApplied,
    is TelemetryMetric.ConfigCandidateRejected,
    is TelemetryMetric.ConfigDrift -> null
}
