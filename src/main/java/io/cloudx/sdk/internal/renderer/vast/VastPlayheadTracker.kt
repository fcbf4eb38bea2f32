package io.cloudx.sdk.internal.renderer.vast

/**
 * Tracks playback position and fires quartile events (FirstQuartile, Midpoint, ThirdQuartile) at
 * the 25/50/75% thresholds.
 */
internal class VastPlayheadTracker(private val onQuartile: (VastTrackingEvent) -> Unit) {

    var positionMs: Long = 0L
        private set

    private var nextQuartileIndex = 0

    fun onTimeUpdate(positionSeconds: Double, durationSeconds: Double) {
        // A zero or negative position keeps the last one.
        if (positionSeconds > 0) positionMs = (positionSeconds * 1000).toLong()
        if (durationSeconds <= 0.0) return
        val progress = positionSeconds / durationSeconds
        // nextQuartileIndex only grows, so each quartile fires once and seeking back never refires
        // it; a first tick at 80% fires all three.
        while (nextQuartileIndex < QUARTILES.size && progress >= QUARTILES[nextQuartileIndex].threshold) {
            onQuartile(QUARTILES[nextQuartileIndex].event)
            nextQuartileIndex++
        }
    }

    private data class Quartile(val threshold: Double, val event: VastTrackingEvent)

    private companion object {
        // Fired in order even when a single timeupdate tick jumps several thresholds.
        val QUARTILES = listOf(
            Quartile(0.25, VastTrackingEvent.FIRST_QUARTILE),
            Quartile(0.50, VastTrackingEvent.MIDPOINT),
            Quartile(0.75, VastTrackingEvent.THIRD_QUARTILE),
        )
    }
}
