/*
 * Holds the shared load, readiness, show and teardown rules for a full-screen ad. The adapter
 * marks a finished load with markAdLoaded, and readiness then lasts until ttl passes. show either
 * starts the ad or returns an error code, and every call consumes the load, so a second show needs
 * a new markAdLoaded.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class FullscreenBidAdapterDelegate internal constructor(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
) {

    @Volatile
    private var destroyed = false

    @Volatile
    private var loadedAtMillis: Long? = null

    @Volatile
    private var terminalDelivered = false


    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    fun markAdLoaded() {
        loadedAtMillis = timeProviderService.currentTime()
    }

    fun clearAdLoaded() {
        loadedAtMillis = null
    }

    fun load() {
        fullscreenAd.load()
    }

    fun isAdReady(): Boolean {
        val loadedAt = loadedAtMillis ?: return false
        // Example with FULLSCREEN_AD_TTL as ttl: loaded at 1000 ms and checked at 3601000 ms, the
        // age is exactly 3600000 ms, which counts as expired because the comparison is >=.
        if (isLoadedAdExpired(loadedAt)) {
            loadedAtMillis = null
            return false
        }
        return true
    }

    fun show(): CloudXErrorCode? {
        val loadedAt = loadedAtMillis
        val errorCode = when {
            loadedAt == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            isLoadedAdExpired(loadedAt) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }
        if (errorCode == null) {
            fullscreenAd.show()
        }
        // Runs on success and on failure alike, so a missing or expired ad is not reported ready
        // afterwards.
        clearAdLoaded()
        return errorCode
    }

    @Synchronized
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // A destroy before markTerminalDelivered is counted under leakMetricName; @Synchronized
        // together with the destroyed flag makes any repeated call a no-op.
        if (!terminalDelivered) {
            rendererTelemetry.track(leakMetricName)
        }
        clearAdLoaded()
        fullscreenAd.destroy()
    }

    private fun isLoadedAdExpired(loadedAt: Long): Boolean =
        (timeProviderService.currentTime() - loadedAt).toDuration(DurationUnit.MILLISECONDS) >= ttl

    companion object {
        val FULLSCREEN_AD_TTL = 1.toDuration(DurationUnit.HOURS)
    }
}
