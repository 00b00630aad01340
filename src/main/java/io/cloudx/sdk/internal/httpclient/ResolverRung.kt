/*
 * Pairs a name with the HostResolver it labels.
 */
package io.cloudx.sdk.internal.httpclient

internal class ResolverRung(
    val name: String,
    val resolver: HostResolver,
)
