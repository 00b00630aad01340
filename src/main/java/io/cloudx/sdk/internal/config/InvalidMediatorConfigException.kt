package io.cloudx.sdk.internal.config

/** Thrown when a mediator config fails to parse or validate. */
internal class InvalidMediatorConfigException(message: String) : Exception(message)
