// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): full-screen ads
// that load a test ad and report a show through their listeners, without drawing. See README.md.
package io.cloudx.sdk

import android.app.Activity

/** An interstitial; app-open ads have the same shape. One show per load. */
open class CloudXInterstitialAd internal constructor(
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
) {
    private var listener: CloudXInterstitialListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, Any?>()
    private var loadedAd: CloudXAd? = null
    private var destroyed = false

    fun setListener(listener: CloudXInterstitialListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun isAdReady(): Boolean = loadedAd != null

    fun load() {
        mainThread.post {
            if (destroyed) return@post
            val error = CloudX.requestError(adUnitId)
            if (error != null) {
                listener?.onAdLoadFailed(adUnitId, error)
                return@post
            }
            val ad = StandInAd(adUnitId, adFormat, null, null, extraParameters.toMap())
            loadedAd = ad
            listener?.onAdLoaded(ad)
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        mainThread.post {
            if (destroyed) return@post
            val shown = StandInAd(adUnitId, adFormat, placement, customData, extraParameters.toMap())
            if (loadedAd == null) {
                listener?.onAdDisplayFailed(shown, CloudXErrorCode.AD_NOT_READY.toCloudXError("No ad loaded"))
                return@post
            }
            loadedAd = null
            listener?.onAdDisplayed(shown)
            revenueListener?.onAdRevenuePaid(shown)
            (listener as? CloudXRewardedListener)?.onUserRewarded(shown, CloudXReward("coins", 10))
            listener?.onAdHidden(shown)
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
        revenueListener = null
        loadedAd = null
    }
}

/** A rewarded ad: an interstitial whose show also rewards a [CloudXRewardedListener]. */
class CloudXRewardedAd internal constructor(adUnitId: String) :
    CloudXInterstitialAd(adUnitId, CloudXAdFormat.REWARDED)
