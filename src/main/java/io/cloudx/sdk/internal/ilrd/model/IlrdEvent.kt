/*
 * One ILRD record with account, session, OS and SDK context, optional auction and ad unit IDs, and
 * the provider event.
 */
package io.cloudx.sdk.internal.ilrd.model

internal data class IlrdEvent(
    val accountId: String,
    val sessionId: String,
    val os: String,
    val sdkVersion: String,
    val cxAuctionId: String?,
    val cxAdUnitId: String?,
    val providerEvent: IlrdProviderEvent,
)
