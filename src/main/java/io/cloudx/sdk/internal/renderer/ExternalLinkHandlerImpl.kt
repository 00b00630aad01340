/*
 * Opens an ad's external link by picking a launch path from its scheme. intent: URIs are parsed
 * into an Android Intent, market: URIs start an ACTION_VIEW activity, and every other scheme opens
 * in a Custom Tab. Each path adds FLAG_ACTIVITY_NEW_TASK because it starts activities from the
 * given Context, which need not be an Activity. Failures come back as a Result.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URISyntaxException

internal class ExternalLinkHandlerImpl(
    private val context: Context
) : ExternalLinkHandler {

    private companion object {
        private const val MARKET_SCHEME = "market"
        private const val INTENT_SCHEME = "intent"
    }

    override fun invoke(uri: String): Result<Unit> {
        val parsedUri = Uri.parse(uri)
        return when (launchModeForScheme(parsedUri.scheme)) {
            // The raw string is passed instead of parsedUri because Intent.parseUri reads the
            // intent: syntax itself.
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.Activity -> tryStartActivity(parsedUri)
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(parsedUri)
        }
    }

    private fun tryStartIntentUri(url: String): Result<Unit> {
        return try {
            // Drop any explicit component/selector so the intent can only resolve implicitly.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Only ActivityNotFoundException triggers the fallback, which opens the
            // browser_fallback_url extra in a Custom Tab. If that extra is absent, or any other
            // error occurs, recoverCatching turns the rethrown error into a failed Result.
            runCatching { context.startActivity(intent) }
                .recoverCatching { error ->
                    if (error !is ActivityNotFoundException) throw error
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        ?: throw error
                    CustomTabsIntent.Builder()
                        .setUrlBarHidingEnabled(true)
                        .build()
                        .apply { this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        .launchUrl(context, Uri.parse(fallbackUrl))
                }
        } catch (e: URISyntaxException) {
            Result.failure(e)
        }
    }

    private fun tryStartCustomTabs(uri: Uri): Result<Unit> {
        return runCatching {
            CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build()
                .apply { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                .launchUrl(context, uri)
        }
    }

    private fun tryStartActivity(uri: Uri): Result<Unit> {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return runCatching { context.startActivity(intent) }
    }

    @VisibleForTesting
    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode {
        return when (scheme?.lowercase()) {
            INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
            MARKET_SCHEME -> ExternalLaunchMode.Activity
            else -> ExternalLaunchMode.CustomTabs
        }
    }
}
