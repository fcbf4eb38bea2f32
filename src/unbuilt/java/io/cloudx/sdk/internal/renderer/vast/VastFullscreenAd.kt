package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.seconds

/** Resolved rewarded skip offset, or [DEFAULT_VIDEO_SKIP_FLOOR] when none can be resolved. */
fun resolveSkipFloor(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    durationSeconds: Double,
): Duration = resolveRewardedSkipOffset(playerSkipDelay, skipOffset, durationSeconds) ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Earliest rewarded-skip eligibility. The player's SDK delay wins; otherwise a resolvable
 * VAST skipoffset (absolute or percent of [durationSeconds]) is used; otherwise null.
 */
fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    durationSeconds: Double,
): Duration? = when {
    // A positive player delay overrides the VAST offset; zero or negative falls through.
    playerSkipDelay.isPositive() -> playerSkipDelay
    skipOffset is VastSkipOffset.Time -> skipOffset.offset
    // With a 30 s duration, 25% gives 7.5 s. A zero or negative duration yields null.
    skipOffset is VastSkipOffset.Percent ->
        if (durationSeconds > 0) (durationSeconds * skipOffset.percent / 100.0).seconds else null
    else -> null
}
