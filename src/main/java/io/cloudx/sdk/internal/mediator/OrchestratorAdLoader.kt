package io.cloudx.sdk.internal.mediator

/**
 * Shared message text for cancellation of an orchestration; matching code must use this constant
 * rather than a copied literal.
 */
internal const val ORCHESTRATION_CANCELLED_MESSAGE = "Orchestration cancelled"
