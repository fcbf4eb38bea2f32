/*
 * Accepts a click URL for external opening only when its trimmed text starts with an http, https,
 * market or intent scheme, matched case-insensitively; anything else returns null.
 */
package io.cloudx.sdk.internal.renderer

import java.util.Locale

internal object RendererClickUrlPolicy {

    private val allowedExternalSchemes = setOf("http", "https", "market", "intent")

    fun toExternalUrl(url: String): String? {
        val trimmedUrl = url.trim()
        if (trimmedUrl.isBlank()) return null

        val scheme = trimmedUrl.extractScheme()
        return trimmedUrl.takeIf { scheme in allowedExternalSchemes }
    }

    private fun String.extractScheme(): String? {
        val schemeSeparator = indexOf(':')
        if (schemeSeparator <= 0) return null

        val scheme = substring(0, schemeSeparator)
        if (!scheme.first().isLetter()) return null
        if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return null

        return scheme.lowercase(Locale.ROOT)
    }
}
