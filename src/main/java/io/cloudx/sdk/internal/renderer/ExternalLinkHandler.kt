/*
 * Opens an external link given as a URI string, returning success or failure as a Result.
 */
package io.cloudx.sdk.internal.renderer

internal interface ExternalLinkHandler {
    operator fun invoke(uri: String): Result<Unit>
}
