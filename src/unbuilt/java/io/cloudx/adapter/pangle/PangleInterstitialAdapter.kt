/*
 * Adapts Pangle interstitials to the CloudX adapter contract. load checks that Pangle has
 * initialized and that a placement ID can be resolved from the server extras and ad unit, then
 * requests an ad, passing adm as the ad string when it is non-empty. A successful load stores the
 * ad in interstitialAd, which isAdReady reports and show consumes, so show must follow a load.
 * show attaches an interaction listener that forwards Pangle's show, click and dismiss events to
 * the CloudX listener, then displays the ad. destroy sets a flag checked by the load callback,
 * detaches that interaction listener and drops the ad and the listener.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Pangle interstitial adapter implementation.
 *
 * Loads interstitial ads via [PAGInterstitialAd.loadAd] and maps
 * Pangle callbacks to [CloudXInterstitialAdapterListener].
 */
internal class PangleInterstitialAdapter(
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set only by a load callback that delivers a non-null ad and cleared by destroy; while null,
     * show reports not-ready and isAdReady returns false.
     */
    private var interstitialAd: PAGInterstitialAd? = null

    /** Guards load callbacks against a race with destroy(). */
    @Volatile
    private var isDestroyed = false

    /**
     * Failures are reported through onAdError rather than thrown, and the checks before the
     * request end the call without contacting Pangle.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        if (!PAGSdk.isInitSuccess()) {
            logger.e("Pangle SDK not initialized")
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "Pangle SDK not initialized")
            )
            return
        }

        // A null or empty result stops the load here and is reported as invalid server extras.
        val placementId = resolvePlacementId(serverExtras, adUnitId)
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(errorMessage)
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, errorMessage)
            )
            return
        }
        logger.d("Loading interstitial ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        val request = PAGInterstitialRequest()
        // With an empty adm the request carries no ad string, so Pangle loads by placement alone.
        if (adm.isNotEmpty()) {
            request.setAdString(adm)
        }

        PAGInterstitialAd.loadAd(placementId, request, object : PAGInterstitialAdLoadListener {
            override fun onAdLoaded(ad: PAGInterstitialAd?) {
                // If destroy ran while the request was in flight, the ad is dropped, so a
                // destroyed adapter neither stores it nor sends a load event.
                if (isDestroyed) return
                // A null ad in the success callback is reported as no fill and is not stored, so
                // isAdReady stays false.
                if (ad == null) {
                    logger.e("Interstitial ad loaded but ad object is null for placement: $placementId")
                    listener?.onAdError(
                        toCloudXError(CloudXErrorCode.ADAPTER_NO_FILL, "Pangle returned null interstitial ad")
                    )
                    return
                }
                logger.d("Interstitial ad loaded for Pangle placement: $placementId")
                interstitialAd = ad
                listener?.onAdLoaded()
            }

            // toPangleCloudXError turns Pangle's numeric code and message into the CloudX error
            // sent here.
            override fun onError(code: Int, message: String?) {
                logger.e("Interstitial ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                listener?.onAdError(toPangleCloudXError(code, message))
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Used here only in log messages, so it is not checked for null.
        val placementId = resolvePlacementId(serverExtras, adUnitId)
        logger.d("Attempting to show interstitial ad for Pangle placement: $placementId")

        // Copied to a local so that the null check and the later calls act on one reference even
        // if destroy clears the field meanwhile.
        val currentInterstitialAd = interstitialAd
        if (currentInterstitialAd == null) {
            logger.w("Interstitial ad not ready to show for Pangle placement: $placementId")
            val errorMessage = "Interstitial ad is not loaded or ready to play"
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_AD_NOT_READY, errorMessage)
            )
            return
        }

        // Set interaction listener before showing
        currentInterstitialAd.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
            override fun onAdShowed() {
                logger.d("Interstitial ad showed for Pangle placement: $placementId")
                // One Pangle showed event produces both a displayed and an impression event, in
                // that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Interstitial ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("Interstitial ad hidden for Pangle placement: $placementId")
                listener?.onAdHidden()
            }
        })

        logger.d("Showing interstitial ad for Pangle placement: $placementId")
        // The field is not cleared after showing, so isAdReady keeps returning true until destroy.
        currentInterstitialAd.show(params.activity)
    }

    override fun isAdReady(): Boolean = interstitialAd != null

    override fun destroy() {
        logger.d("Destroying interstitial ad")
        // Set first, so a load success arriving after this point returns early instead of storing
        // an ad.
        isDestroyed = true
        // Detaching the interaction listener stops the shown ad from calling back here, and
        // clearing listener turns any remaining callbacks into no-ops through the safe calls.
        interstitialAd?.setAdInteractionListener(null)
        interstitialAd = null
        listener = null
    }
}
