package io.cloudx.sdk.internal.mediator

/**
 * (creativeId, networkPlacement) of a mediator's cached ad.
 */
internal data class MediatorAdFingerprint(
    val creativeId: String?,
    val networkPlacement: String?,
)
