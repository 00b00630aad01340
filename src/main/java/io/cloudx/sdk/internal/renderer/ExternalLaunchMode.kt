/*
 * Launch paths ExternalLinkHandlerImpl picks between, chosen from a link's URI scheme.
 */
package io.cloudx.sdk.internal.renderer

internal enum class ExternalLaunchMode {
    IntentScheme,
    Activity,
    CustomTabs
}
