package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

internal object VastMacros {

    private const val TIMESTAMP = "[TIMESTAMP]"
    private const val CACHEBUSTING = "[CACHEBUSTING]"
    private const val CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]"
    private const val ASSETURI = "[ASSETURI]"
    private const val ERRORCODE = "[ERRORCODE]"

    // Any other bracketed VAST 4 macro an SSP template might carry. We have no valid value
    // for it, so it is removed entirely.
    private val MACRO_TOKEN_REGEX = Regex("\\[[A-Z][A-Z0-9_]*]")

    /**
     * Replaces macro tokens in [url], then removes any unresolved macro tokens left over.
     * Passing null for a value leaves its token for removal.
     *
     * Values are percent-encoded. SSPs can carry macro values that include their own `[TOKEN]`-shaped
     * text; once we substitute those in, they must not be reinterpreted as macros below.
     */
    fun substitute(
        url: String,
        values: VastMacroValues,
        nowEpochMs: Long = System.currentTimeMillis(),
        random: Random = Random.Default,
    ): String {
        var result = url

        // Encoding turns ':' into %3A and '+' into %2B.
        result = result.replace(TIMESTAMP) { encode(formatTimestamp(nowEpochMs)) }
        // Eight zero-padded digits from 0 to 99,999,999, e.g. 42 becomes "00000042".
        result = result.replace(CACHEBUSTING) { "%08d".format(Locale.US, random.nextInt(100_000_000)) }
        values.contentPlayheadMs?.let { ms ->
            result = result.replace(CONTENTPLAYHEAD) { encode(formatPlayhead(ms)) }
        }
        values.assetUri?.let { uri ->
            result = result.replace(ASSETURI) { encode(uri) }
        }
        values.errorCode?.let { code ->
            result = result.replace(ERRORCODE) { code.toString() }
        }

        // Anything still looking like a VAST 4 macro can't be resolved, so remove it entirely.
        result = result.replace(MACRO_TOKEN_REGEX, "")

        return result
    }

    /**
     * The value is computed only when the token occurs, and every occurrence gets the same value.
     */
    private fun String.replace(token: String, value: () -> String): String =
        if (contains(token)) replace(token, value()) else this

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun formatTimestamp(epochMs: Long): String {
        // A new formatter per call, as SimpleDateFormat is not safe to share across threads. Epoch
        // 0 formats as "1970-01-01T00:00:00.000+0000".
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(epochMs))
    }

    /**
     * E.g. 3,723,456 ms gives "01:02:03.456"; hours do not wrap at 24.
     */
    private fun formatPlayhead(playheadMs: Long): String {
        val totalSeconds = playheadMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val milliseconds = playheadMs % 1000
        return "%02d:%02d:%02d.%03d".format(Locale.US, hours, minutes, seconds, milliseconds)
    }
}
