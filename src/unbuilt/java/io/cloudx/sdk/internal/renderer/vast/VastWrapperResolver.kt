/*
 * Resolves a VAST response into one inline ad by following its wrapper chain. `resolve` parses the
 * XML; on a wrapper it records the wrapper ad, fetches the wrapper's ad tag URI and parses the
 * fetched text, looping until it reaches an inline ad or a failure. `flatten` merges the recorded
 * wrappers' tracking data into the inline ad. Any failure along the way goes through
 * `withWrapperErrors`, which attaches the error URLs collected so far.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class VastWrapperResolver(
    private val parser: VastParser,
    httpClient: OkHttpClient,
    fetchTimeout: Duration = WRAPPER_FETCH_TIMEOUT,
) {
    /**
     * Builds a derived client. `callTimeout` bounds each whole fetch. `followSslRedirects(false)`
     * stops redirects between HTTPS and HTTP, so the HTTPS check in `fetch` cannot be undone by a
     * downgrade.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(fetchTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    suspend fun resolve(rootXml: String): CXResult<VastResolvedAd> {
        var xml = rootXml
        var depth = 0
        val wrapperAds = mutableListOf<VastAd>()
        while (true) {
            // Every branch returns except a successful fetch, whose `continue` restarts the loop
            // with the fetched XML.
            return when (val parsed = parser.parse(xml)) {
                is CXResult.Failure -> withWrapperErrors(parsed, wrapperAds)
                is CXResult.Success -> when (val document = parsed.value) {
                    is VastDocument.Inline -> VastResolvedAd(flatten(document.ad, wrapperAds), depth).toSuccess()
                    is VastDocument.Wrapper -> {
                        wrapperAds += document.wrapperAd
                        depth += 1
                        // Here `depth` counts the wrappers seen so far. With a limit of 5, the
                        // fifth wrapper is still fetched, and the sixth fails with 302 before any
                        // request is made. An inline result reports how many wrappers were
                        // followed.
                        if (depth > MAX_WRAPPER_DEPTH) {
                            withWrapperErrors(
                                vastFailure(302, "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels."),
                                wrapperAds,
                            )
                        } else {
                            val fetched = fetch(document.adTagUri)
                            when (fetched) {
                                is CXResult.Failure -> withWrapperErrors(fetched, wrapperAds)
                                is CXResult.Success -> {
                                    xml = fetched.value
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun withWrapperErrors(
        failure: CXResult.Failure,
        wrapperAds: List<VastAd>,
    ): CXResult.Failure {
        // Only failures caused by a `VastException` get wrapper URLs; any other failure passes
        // through unchanged. The exception's own URLs come first, then each wrapper's URLs in
        // chain order, with duplicates dropped.
        val vastException = failure.error.cause as? VastException ?: return failure
        val errors = (vastException.wrapperErrorUrls + wrapperAds.flatMap { it.errorUrls }).distinct()
        // With no URLs to add, the original failure is kept as it is.
        if (errors.isEmpty()) return failure
        return vastFailure(
            vastException.vastErrorCode,
            vastException.message ?: "VAST wrapper error",
            vastException.cause,
            errors,
        )
    }

    private suspend fun fetch(adTagUri: String): CXResult<String> {
        // The scheme is checked case-insensitively before the URL is parsed, so plain HTTP tags
        // fail with 301 without any network call.
        if (!adTagUri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(301, "VASTAdTagURI must be HTTPS: $adTagUri")
        }
        val url = adTagUri.toHttpUrlOrNull()
            ?: return vastFailure(301, "Invalid VASTAdTagURI: $adTagUri")
        return withIOContext {
            try {
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withIOContext vastFailure(301, "Wrapper fetch returned HTTP ${response.code}.")
                    }
                    val body = response.body ?: return@withIOContext vastFailure(
                        301,
                        "Wrapper fetch returned an empty body.",
                    )
                    val source = body.source()
                    // Buffering one byte past the limit reveals an oversized response.
                    if (source.request(MAX_WRAPPER_RESPONSE_BYTES.toLong() + 1)) {
                        return@withIOContext vastFailure(
                            301,
                            "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.",
                        )
                    }
                    // The charset comes from Content-Type when it names one, and defaults to
                    // UTF-8.
                    val charset = body.contentType()?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                    source.buffer.readString(charset).toSuccess()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation is not turned into a
                // VAST failure.
                throw e
            } catch (e: InterruptedIOException) {
                // This catch must stay before the `IOException` catch, because
                // `InterruptedIOException` is a subclass of it. OkHttp reports an expired
                // `callTimeout` this way.
                vastFailure(301, "Wrapper fetch timed out: $adTagUri", e)
            } catch (e: IOException) {
                vastFailure(301, "Wrapper fetch failed: ${e.message}", e)
            }
        }
    }

    // Merges the tracking data of the wrapper chain into the inline ad.
    private fun flatten(inline: VastAd, wrapperAds: List<VastAd>): VastAd {
        if (wrapperAds.isEmpty()) return inline
        // An insertion-ordered map keeps events in first-seen order, with outer wrappers before
        // the inline ad. URLs for the same event are appended across ads.
        val trackingEvents = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        (wrapperAds + inline).forEach { ad ->
            ad.linear.trackingEvents.forEach { (event, urls) ->
                trackingEvents.getOrPut(event) { mutableListOf() }.addAll(urls)
            }
        }
        // Wrapper URLs are placed before the inline ad's own URLs, and `distinct` keeps the first
        // occurrence. Companions are the exception: the inline ad's companions come first.
        return inline.copy(
            impressionUrls = (wrapperAds.flatMap { it.impressionUrls } + inline.impressionUrls).distinct(),
            errorUrls = (wrapperAds.flatMap { it.errorUrls } + inline.errorUrls).distinct(),
            linear = inline.linear.copy(
                trackingEvents = trackingEvents.mapValues { it.value.distinct() },
                clickTrackingUrls = (wrapperAds.flatMap { it.linear.clickTrackingUrls } + inline.linear.clickTrackingUrls).distinct(),
            ),
            companions = (inline.companions + wrapperAds.flatMap { it.companions }).distinct(),
            verifications = (wrapperAds.flatMap { it.verifications } + inline.verifications).distinct(),
        )
    }

    companion object {
        const val MAX_WRAPPER_DEPTH = 5
        val WRAPPER_FETCH_TIMEOUT: Duration = 5.seconds
        const val MAX_WRAPPER_RESPONSE_BYTES = 2 * 1024 * 1024
    }
}
