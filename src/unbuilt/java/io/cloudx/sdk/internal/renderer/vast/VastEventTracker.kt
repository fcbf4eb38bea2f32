package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fires VAST beacon URLs: impressions, clicks, Linear tracking events and error trackers.
 * Duplicate fires for the same (event, URL) are deduplicated.
 *
 * Every URL must be HTTPS, is expanded with [VastMacros], must be at most
 * [MAX_TRACKER_URL_LENGTH] characters after macro expansion, and must parse as a valid `HttpUrl`.
 * Anything failing those is dropped and reported as a telemetry event per URL. Redirects that
 * switch between HTTPS and HTTP are not followed.
 */
class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry,
) {

    // Derived client that does not follow redirects between HTTPS and HTTP.
    private val httpClient: OkHttpClient = httpClient.newBuilder()
        .followSslRedirects(false)
        .build()
    /**
     * Thread-safe sets: add is atomic, so only the first caller for a given key proceeds.
     */
    private val firedKeys = ConcurrentHashMap.newKeySet<String>()
    private val requestedEventKeys = ConcurrentHashMap.newKeySet<String>()

    /** True once a non-empty URL list was supplied for this event key (fired or not). */
    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    fun fireTrackingEvent(event: VastTrackingEvent, urls: List<String>, macros: VastMacroValues) {
        fire(event.xmlName, urls, macros)
    }

    fun fireImpressions(urls: List<String>, macros: VastMacroValues) {
        fire(IMPRESSION_KEY, urls, macros)
    }

    fun fireClickTrackings(urls: List<String>, macros: VastMacroValues) {
        fire(CLICK_KEY, urls, macros)
    }

    fun fireError(errorUrls: List<String>, vastErrorCode: Int, assetUri: String?) {
        // The error code is part of the key, so the same URL fires again for each distinct error
        // code.
        fire("$ERROR_KEY:$vastErrorCode", errorUrls, VastMacroValues(null, assetUri, vastErrorCode))
    }

    private fun fire(eventKey: String, urls: List<String>, macros: VastMacroValues) {
        // Record that trackers were supplied for this event, even if all are later dropped or deduplicated.
        if (urls.isNotEmpty()) requestedEventKeys.add(eventKey)
        // Dedup key is the event key plus the raw URL before macro expansion. The key is claimed
        // before validation, so a rejected URL is reported only once per event.
        urls.forEach { raw ->
            if (!firedKeys.add("$eventKey|$raw")) return@forEach
            // Checked on the raw URL, before macros can add text.
            if (!raw.startsWith("https://", ignoreCase = true)) {
                drop(eventKey, "https_required"); return@forEach
            }
            val expanded = VastMacros.substitute(raw, macros)
            // Measured after expansion, since substituted values can lengthen the URL.
            if (expanded.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, "url_length_exceeded"); return@forEach
            }
            if (expanded.toHttpUrlOrNull() == null) {
                drop(eventKey, "invalid_url"); return@forEach
            }
            // Each beacon runs in its own coroutine, so fire returns without waiting on the
            // network.
            scope.launch { fireBeacon(eventKey, expanded) }
        }
    }

    private fun drop(eventKey: String, reason: String) {
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }

    private suspend fun fireBeacon(eventKey: String, url: String) = withIOContext {
        try {
            // use closes the response; its body and status are ignored.
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { /* fire & forget */ }
            CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.")
        } catch (e: CancellationException) {
            // Rethrown so scope cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
        }
    }

    companion object {
        const val IMPRESSION_KEY = "impression"
        const val CLICK_KEY = "click"
        const val ERROR_KEY = "error"

        const val MAX_TRACKER_URL_LENGTH = 2048
        private const val TAG = "VastEventTracker"
    }
}
