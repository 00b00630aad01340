package io.cloudx.sdk

/**
 * Entry point of the CloudX SDK: initialization, ad creation, privacy and revenue settings.
 */
public object CloudX {
}
