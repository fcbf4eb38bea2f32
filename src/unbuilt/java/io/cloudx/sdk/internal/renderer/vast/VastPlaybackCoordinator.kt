package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession

/**
 * Maps the bridge's page-level video events onto VAST tracking, OMID and telemetry. Quartiles
 * fire in order even when a single `timeupdate` tick jumps several thresholds.
 *
 * @param probedDurationSeconds optional pre-probed duration in seconds; used when provided, otherwise
 *   the VAST document's duration is used. [onDurationKnown] overrides it when the player reports a
 *   positive value.
 */
internal class VastPlaybackCoordinator(
    private val vastAd: VastAd,
    private val assetUri: String,
    initialMuted: Boolean,
    private val eventTracker: VastEventTracker,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: Listener,
    probedDurationSeconds: Double? = null,
) : VastBridgeHandler {

    interface Listener {
        fun onPlaybackStarted()
        fun onPlaybackPaused()
        fun onPlaybackResumed()
        fun onPlaybackPositionChanged(positionSeconds: Double, durationSeconds: Double)
        /** Fires when the player reports a positive duration; overrides any pre-probed value. */
        fun onDurationKnown(durationSeconds: Double)
        fun onPlaybackCompleted()
        fun onPlaybackError(code: Int?, message: String)
    }

    /**
     * Asset duration in seconds; 0.0 if not yet known. Initialised from [probedDurationSeconds] when
     * provided, otherwise from the VAST duration; updated by [onDurationKnown].
     */
    var durationSeconds: Double = probedDurationSeconds
        ?: vastAd.linear.duration?.inWholeMilliseconds?.let { it / 1000.0 } ?: 0.0
        private set

    /**
     * Quartile callbacks arrive synchronously from onTimeUpdate, in threshold order.
     */
    private val playheadTracker = VastPlayheadTracker(::fireQuartile)

    // Effective volume reported to OMID on start; updated by onVolumeChange.
    private var currentVolume: Float = if (initialMuted) 0f else 1f

    /**
     * Current playhead position in milliseconds.
     */
    val positionMs: Long get() = playheadTracker.positionMs

    // Null until the first volumechange; captured so the opening snapshot does not fire mute/unmute.
    private var lastEffectiveMuted: Boolean? = null

    private var started = false
    private var pausedByNative = false
    private var completed = false
    private var skipped = false
    private var errored = false
    private var omidBufferOpen = false

    var omidSession: OmidAdSession? = null

    // --- Bridge -> native player events --------------------------------------------------------

    override fun onDurationKnown(durationSeconds: Double) {
        if (durationSeconds > 0) {
            this.durationSeconds = durationSeconds
            listener.onDurationKnown(durationSeconds)
        }
    }

    override fun onPlaying() {
        // START and OMID start fire once; later onPlaying calls only count as a resume after a
        // pause this class recorded.
        if (!started) {
            started = true
            fire(VastTrackingEvent.START)
            // OMID gets the duration known at this moment, 0 if none has been reported yet.
            omidSession?.videoStart(durationSeconds.toFloat(), currentVolume)
            omidSession?.videoFullscreen()
            rendererTelemetry.track("renderer_video_start")
            listener.onPlaybackStarted()
        } else if (pausedByNative) {
            pausedByNative = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    override fun onPause() {
        // Ignored before start, while already paused, and after completion, so PAUSE never fires
        // twice in a row.
        if (!started || pausedByNative || completed) return
        pausedByNative = true
        fire(VastTrackingEvent.PAUSE)
        omidSession?.videoPause()
        listener.onPlaybackPaused()
    }

    override fun onTimeUpdate(positionSeconds: Double, durationSeconds: Double) {
        // Quartiles use this tick's own duration; a tick without one fires none, even when a
        // duration is already known.
        playheadTracker.onTimeUpdate(positionSeconds, durationSeconds)
        // Fall back to the last known duration when the tick reports none.
        val effective = durationSeconds.takeIf { it > 0 } ?: this.durationSeconds
        listener.onPlaybackPositionChanged(positionSeconds, effective)
    }

    override fun onEnded() {
        if (completed) return
        completed = true
        fire(VastTrackingEvent.COMPLETE)
        omidSession?.videoComplete()
        rendererTelemetry.track("renderer_video_complete")
        listener.onPlaybackCompleted()
    }

    override fun onVolumeChange(volume: Double, muted: Boolean) {
        // Volume 0 counts as muted even when muted is false.
        val effectiveMuted = muted || volume <= 0.0
        currentVolume = if (effectiveMuted) 0f else volume.toFloat()
        // Before start the volume is only stored; videoStart reports it.
        if (started) omidSession?.videoVolumeChange(currentVolume)

        val previous = lastEffectiveMuted
        lastEffectiveMuted = effectiveMuted
        // The first volumechange only sets the baseline.
        if (previous != null && previous != effectiveMuted) {
            fire(if (effectiveMuted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
    }

    override fun onBufferingStart() {
        // Buffer start and finish are paired: only one open buffer at a time, and finish only
        // after a reported start.
        if (!started || omidBufferOpen) return
        omidBufferOpen = true
        omidSession?.videoBufferStart()
    }

    override fun onBufferingFinish() {
        if (!omidBufferOpen) return
        omidBufferOpen = false
        omidSession?.videoBufferFinish()
    }

    override fun onVideoError(code: Int?, message: String) {
        // Only the first error is reported. The VAST error beacon always carries 405; the player's
        // code goes only to telemetry and the listener.
        if (errored) return
        errored = true
        eventTracker.fireError(vastAd.errorUrls, 405, assetUri)
        omidSession?.reportVideoError(message)
        rendererTelemetry.track(
            eventName = "renderer_video_error",
            errorDomain = MEDIA_ERROR_DOMAIN,
            errorCode = code,
        )
        listener.onPlaybackError(code, message)
    }

    // --- Native UI actions ---------------------------------------------------------------------

    fun fireImpression() {
        // Not guarded: each call fires the impression and creativeView beacons again.
        eventTracker.fireImpressions(vastAd.impressionUrls, macros())
        fire(VastTrackingEvent.CREATIVE_VIEW)
    }

    fun fireSkip() {
        if (skipped) return
        skipped = true
        fire(VastTrackingEvent.SKIP)
        omidSession?.videoSkipped()
        rendererTelemetry.track("renderer_video_skip")
    }

    fun fireClickTrackings() {
        // Every click fires the click-tracking URLs again.
        eventTracker.fireClickTrackings(vastAd.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /**
     * Reports always-due tracking events the ad declared but that were never requested, without firing them.
     */
    fun reportUnfiredEvents() {
        for ((event, urls) in vastAd.linear.trackingEvents) {
            // Only always-due events the ad declared with at least one URL count; conditional ones
            // such as pause or mute are never reported.
            if (event in ALWAYS_DUE_EVENTS && urls.isNotEmpty() && !eventTracker.wasRequested(event.xmlName)) {
                rendererTelemetry.track("renderer_vast_unfired_event", event.xmlName)
            }
        }
    }

    // --- Internals -----------------------------------------------------------------------------

    private fun fireQuartile(event: VastTrackingEvent) {
        fire(event)
        when (event) {
            VastTrackingEvent.FIRST_QUARTILE -> {
                omidSession?.videoFirstQuartile()
                rendererTelemetry.track("renderer_video_first_quartile")
            }
            VastTrackingEvent.MIDPOINT -> {
                omidSession?.videoMidpoint()
                rendererTelemetry.track("renderer_video_midpoint")
            }
            VastTrackingEvent.THIRD_QUARTILE -> {
                omidSession?.videoThirdQuartile()
                rendererTelemetry.track("renderer_video_third_quartile")
            }
            else -> Unit
        }
    }

    private fun fire(event: VastTrackingEvent) {
        // Events the ad does not declare send no beacon; callers still notify OMID and telemetry.
        val urls = vastAd.linear.trackingEvents[event] ?: return
        eventTracker.fireTrackingEvent(event, urls, macros())
    }

    /**
     * errorCode is null, so [ERRORCODE] is stripped from tracking URLs; the playhead is the last
     * positive tick.
     */
    private fun macros() = VastMacroValues(
        contentPlayheadMs = playheadTracker.positionMs,
        assetUri = assetUri,
        errorCode = null,
    )

    private companion object {
        /** Tag for the `{domain, code}` pair on `renderer_video_error`. */
        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"

        val ALWAYS_DUE_EVENTS = setOf(
            VastTrackingEvent.START,
            VastTrackingEvent.FIRST_QUARTILE,
            VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE,
            VastTrackingEvent.COMPLETE,
            VastTrackingEvent.CREATIVE_VIEW,
        )
    }
}
