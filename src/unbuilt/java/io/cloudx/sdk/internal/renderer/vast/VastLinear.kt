package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Linear creative of a VAST ad.
 *
 * [mediaFiles] are the creative's media files and [trackingEvents]/[clickTrackingUrls] are its
 * beacon URLs.
 */
internal data class VastLinear(
    val duration: Duration?,
    val skipOffset: VastSkipOffset?,
    val mediaFiles: List<VastMediaFile>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
)
