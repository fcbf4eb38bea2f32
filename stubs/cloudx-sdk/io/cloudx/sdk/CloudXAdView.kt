// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): banner and MREC
// views, drawn as a solid placeholder with the word "Ad". See README.md.
package io.cloudx.sdk

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class CloudXAdView internal constructor(
    context: Context,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
) : TextView(context) {
    private var listener: CloudXAdViewListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var placement: String? = null
    private var customData: String? = null
    private val extraParameters = mutableMapOf<String, Any?>()
    internal var autoRefresh = true
    private var destroyed = false

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        // Amber for a banner, light blue for an MREC.
        setBackgroundColor(if (adFormat == CloudXAdFormat.MREC) 0xFF90CAF9.toInt() else 0xFFFFD54F.toInt())
    }

    fun setListener(listener: CloudXAdViewListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    fun setPlacement(placement: String?) {
        this.placement = placement
    }

    fun setCustomData(customData: String?) {
        this.customData = customData
    }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun startAutoRefresh() {
        autoRefresh = true
    }

    fun stopAutoRefresh() {
        autoRefresh = false
    }

    fun load() {
        mainThread.post {
            if (destroyed) return@post
            val error = CloudX.requestError(adUnitId)
            if (error != null) {
                listener?.onAdLoadFailed(adUnitId, error)
                return@post
            }
            val ad = StandInAd(adUnitId, adFormat, placement, customData, extraParameters.toMap())
            listener?.onAdLoaded(ad)
            revenueListener?.onAdRevenuePaid(ad)
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
        revenueListener = null
    }
}
