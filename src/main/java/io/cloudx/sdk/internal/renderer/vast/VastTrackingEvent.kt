package io.cloudx.sdk.internal.renderer.vast

/** VAST `<Tracking event="...">` values the SDK fires. */
internal enum class VastTrackingEvent(val xmlName: String) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    /** Fired together with the impression beacons. */
    CREATIVE_VIEW("creativeView");

    companion object {
        /**
         * Exact, case-sensitive match, e.g. "midpoint" gives MIDPOINT; unknown names give null.
         */
        fun fromXmlName(name: String): VastTrackingEvent? =
            entries.associateBy { it.xmlName }[name]
    }
}
