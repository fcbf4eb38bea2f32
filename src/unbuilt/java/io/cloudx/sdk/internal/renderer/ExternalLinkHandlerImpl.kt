/*
 * Routes a demand-provided link by its scheme and reports the outcome as a Result instead of
 * throwing. Every launch adds FLAG_ACTIVITY_NEW_TASK because Android requires it when starting an
 * activity from a non-Activity context. Parsing and launch errors are caught and returned as
 * failures.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URISyntaxException

/**
 * Opens demand-provided URLs: `intent:` parsed immediately (falling back to its
 * `browser_fallback_url` in [CustomTabsIntent] when no activity handles it),
 * `market:` via [Intent.ACTION_VIEW], other schemes via [CustomTabsIntent].
 */
class ExternalLinkHandlerImpl(
    private val context: Context,
) : ExternalLinkHandler {

    private companion object {
        private const val INTENT_SCHEME = "intent"
        private const val MARKET_SCHEME = "market"
    }

    override fun invoke(uri: String): Result<Unit> {
        val parsedUri = Uri.parse(uri)
        // Scheme matching ignores case, so INTENT and Market route like their lowercase forms, and
        // a missing (null) scheme falls through to Custom Tabs.
        return when (launchModeForScheme(parsedUri.scheme)) {
            // Passes the raw string rather than the parsed Uri, because Intent.parseUri reads the
            // whole intent: syntax itself.
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.Activity -> tryStartActivity(parsedUri)
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(parsedUri)
        }
    }

    private fun tryStartIntentUri(uriString: String): Result<Unit> {
        val intent = try {
            Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME).apply {
                // Clearing component and selector keeps the link from naming a specific target, so
                // the system resolves the activity from the remaining intent fields.
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } catch (e: URISyntaxException) {
            // A malformed intent: string fails here, before any launch is attempted.
            return Result.failure(e)
        }

        return runCatching {
            context.startActivity(intent)
        }.recoverCatching { e ->
            if (e !is ActivityNotFoundException) throw e
            // When the intent has no browser_fallback_url extra, the original
            // ActivityNotFoundException becomes the failure.
            val fallback = intent.getStringExtra("browser_fallback_url")
                ?: throw e

            val customTabsIntent = CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build()
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(context, Uri.parse(fallback))
        }
    }

    private fun tryStartCustomTabs(uri: Uri): Result<Unit> =
        runCatching {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build()
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(context, uri)
        }

    private fun tryStartActivity(uri: Uri): Result<Unit> =
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode =
        when (scheme?.lowercase()) {
            INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
            MARKET_SCHEME -> ExternalLaunchMode.Activity
            else -> ExternalLaunchMode.CustomTabs
        }
}
