@file:JvmName("CloudXNativeAdHolderKt")

package com.melberex

import io.cloudx.sdk.CloudXNativeAdLoader

/**
 * Applies placement, custom data and video options to this loader.
 */
fun CloudXNativeAdLoader.applyLoadOptions(
    placement: String?,
    customData: String?,
    disableVideoFullScreen: Boolean,
    startVideoUnmuted: Boolean,
    hideVideoMediaControls: Boolean
) {
    // Every option is set on each call; a null placement or customData is passed through as null.
    setPlacement(placement)
    setCustomData(customData)
    setVideoFullScreenDisabled(disableVideoFullScreen)
    setStartVideoUnmuted(startVideoUnmuted)
    setVideoMediaControlsHidden(hideVideoMediaControls)
}
