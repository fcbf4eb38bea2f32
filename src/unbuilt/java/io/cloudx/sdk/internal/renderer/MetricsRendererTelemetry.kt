/*
 * Turns renderer metrics into RendererError entries on the shared tracker, tagging each one with
 * the auction context fixed at construction.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val auction: TelemetryAuctionContext,
) : RendererTelemetry {

    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
    ) {
        // Blank names, whether empty or whitespace only, are dropped; reason, domain and code may
        // each be null and pass through unchanged.
        if (metricName.isBlank()) return
        tracker.track(
            TelemetryMetric.RendererError(
                auction = auction,
                metricName = metricName,
                reason = reason,
                errorDomain = errorDomain,
                errorCode = errorCode,
            ),
        )
    }
}
