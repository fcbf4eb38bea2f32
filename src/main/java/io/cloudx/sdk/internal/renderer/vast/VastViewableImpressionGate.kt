package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Viewable impression gate for VAST video: fires once playback has progressed
 * for [dwell] while the player surface is visible. Fires at most once per gate
 * instance.
 *
 * [onPlaybackProgress] uses MEDIA PROGRESS deltas, not wall time: a step outside
 * 1..[MAX_PROGRESS_STEP_MS] is not counted toward the dwell. Emits on a replay-1
 * flow so a collector attached after qualification still receives it.
 */
class VastViewableImpressionGate(private val dwell: Duration = 2.seconds) {
    /**
     * Only one value is ever emitted, so it always fits the single replay slot and tryEmit in fire
     * does not drop it.
     */
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var visible = false
    private var lastPositionMs: Long? = null
    private var accumulatedMs = 0L
    private var fired = false

    fun onVisibilityChanged(visibleEnough: Boolean) {
        if (visibleEnough == visible) return
        visible = visibleEnough
        // A visibility change drops the baseline, so the step spanning it is never counted. The
        // next progress call only re-anchors.
        lastPositionMs = null
    }

    fun onPlaybackProgress(positionSeconds: Double) {
        if (fired || !visible) {
            // While hidden or after firing, keep no baseline, so the first visible sample only
            // anchors.
            lastPositionMs = null
            return
        }
        // Truncates to whole milliseconds, for example 2.5007 s gives 2500.
        val positionMs = (positionSeconds * 1000).toLong()
        val lastPositionMs = this.lastPositionMs
        this.lastPositionMs = positionMs
        if (lastPositionMs == null) return

        val deltaMs = positionMs - lastPositionMs
        // Steps of zero or less (pause, rewind, seek back) and jumps over one second (seek
        // forward) add nothing but still become the new baseline. For example, 1.00 s to 1.25 s
        // adds 250 ms, while 1.00 s to 3.00 s adds none.
        if (deltaMs !in 1..MAX_PROGRESS_STEP_MS) return
        accumulatedMs += deltaMs
        // With the default 2 s dwell, eight visible 250 ms steps reach the 2000 ms threshold.
        if (accumulatedMs >= dwell.inWholeMilliseconds) fire()
    }

    fun onCompletedWhileVisible() {
        // Completion while visible qualifies even if less than the dwell has accumulated.
        if (visible) fire()
    }

    private fun fire() {
        if (fired) return
        fired = true
        _qualified.tryEmit(Unit)
    }

    private companion object {
        /** A progress step beyond this is not counted toward the dwell. */
        const val MAX_PROGRESS_STEP_MS = 1_000L
    }
}
