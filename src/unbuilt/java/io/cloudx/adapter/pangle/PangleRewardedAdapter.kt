/*
 * Adapts Pangle rewarded ads to the CloudX adapter contract, following the same load, show and
 * destroy path as the interstitial adapter, with a reward decision added. load checks Pangle
 * initialization and the resolved placement ID, then requests an ad using adm when it is
 * non-empty, and stores a non-null result in rewardedAd for isAdReady and show. show attaches an
 * interaction listener whose per-show flag records Pangle's reward verification outcome. On
 * dismissal, the configured reward is sent before the hidden event when verification succeeded or
 * the server extras ask to always reward. destroy flags the adapter, detaches the listener and
 * clears both references.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Pangle rewarded adapter implementation.
 *
 * Loads rewarded ads via [PAGRewardedAd.loadAd] and maps
 * Pangle callbacks to [CloudXRewardedAdapterListener].
 */
internal class PangleRewardedAdapter(
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    /**
     * Holds the ad from the last successful non-null load that finished before destroy; show and
     * isAdReady read it, and destroy clears it.
     */
    private var rewardedAd: PAGRewardedAd? = null

    /** Guards load callbacks against a race with destroy(). */
    @Volatile
    private var isDestroyed = false

    /**
     * An uninitialized SDK or an unresolvable placement is reported through onAdError and ends the
     * call before any Pangle request is made.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        if (!PAGSdk.isInitSuccess()) {
            logger.e("Pangle SDK not initialized")
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "Pangle SDK not initialized")
            )
            return
        }

        val placementId = resolvePlacementId(serverExtras, adUnitId)
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(errorMessage)
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, errorMessage)
            )
            return
        }
        logger.d("Loading rewarded ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        val request = PAGRewardedRequest()
        // Non-empty markup is handed to Pangle as the ad string; an empty adm leaves the request
        // to load by placement only.
        if (adm.isNotEmpty()) {
            request.setAdString(adm)
        }

        PAGRewardedAd.loadAd(placementId, request, object : PAGRewardedAdLoadListener {
            override fun onAdLoaded(ad: PAGRewardedAd?) {
                // A success that arrives after destroy is ignored, so the ad is neither kept nor
                // announced.
                if (isDestroyed) return
                // A null ad on success is reported as no fill and leaves rewardedAd unchanged.
                if (ad == null) {
                    logger.e("Rewarded ad loaded but ad object is null for placement: $placementId")
                    listener?.onAdError(
                        toCloudXError(CloudXErrorCode.ADAPTER_NO_FILL, "Pangle returned null rewarded ad")
                    )
                    return
                }
                logger.d("Rewarded ad loaded for Pangle placement: $placementId")
                rewardedAd = ad
                listener?.onAdLoaded()
            }

            override fun onError(code: Int, message: String?) {
                logger.e("Rewarded ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                // toPangleCloudXError converts Pangle's code and message into the CloudX error
                // sent here.
                listener?.onAdError(toPangleCloudXError(code, message))
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Used only for log messages in show, so a null value is not checked.
        val placementId = resolvePlacementId(serverExtras, adUnitId)
        logger.d("Attempting to show rewarded ad for Pangle placement: $placementId")

        // Read once into a local so the null check and the show call use the same instance.
        val currentRewardedAd = rewardedAd
        if (currentRewardedAd == null) {
            logger.w("Rewarded ad not ready to show for Pangle placement: $placementId")
            val errorMessage = "Rewarded ad is not loaded or ready to play"
            listener?.onAdError(
                toCloudXError(CloudXErrorCode.ADAPTER_AD_NOT_READY, errorMessage)
            )
            return
        }

        // Local to this show call and captured by the listener below, so each show starts
        // unrewarded and separate shows never share an outcome.
        var hasGrantedReward = false

        // Set interaction listener before showing
        currentRewardedAd.setAdInteractionListener(object : PAGRewardedAdInteractionListener {
            override fun onAdShowed() {
                logger.d("Rewarded ad showed for Pangle placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Rewarded ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("Rewarded ad hidden for Pangle placement: $placementId")
                // Reward when verification succeeded or the server extras ask to always reward
                if (hasGrantedReward || shouldAlwaysRewardUser(serverExtras)) {
                    // For example, onUserEarnedReward followed by onAdDismissed sends
                    // onUserRewarded and then onAdHidden. If an earned event is followed by
                    // onUserEarnedRewardFail, the flag is reset, so the reward goes out only when
                    // shouldAlwaysRewardUser accepts the server extras. The value sent is the
                    // constructor's reward, not Pangle's reward item.
                    listener?.onUserRewarded(reward)
                }
                listener?.onAdHidden()
            }

            override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
                logger.d("User earned reward for Pangle placement: $placementId")
                // Pangle's reward item is not read; the flag only records that verification
                // succeeded.
                hasGrantedReward = true
            }

            override fun onUserEarnedRewardFail(code: Int, message: String?) {
                logger.e("Reward verification failed for Pangle placement $placementId: code=$code, message=$message")
                // Clears any earlier success, so a failure that arrives later wins when the ad is
                // dismissed.
                hasGrantedReward = false
            }
        })

        logger.d("Showing rewarded ad for Pangle placement: $placementId")
        // rewardedAd stays set after showing, so isAdReady keeps returning true until destroy.
        currentRewardedAd.show(params.activity)
    }

    override fun isAdReady(): Boolean = rewardedAd != null

    override fun destroy() {
        logger.d("Destroying rewarded ad")
        // Raised before the field is cleared, so a load success still in flight returns early
        // instead of repopulating rewardedAd.
        isDestroyed = true
        rewardedAd?.setAdInteractionListener(null)
        rewardedAd = null
        // After this, every listener?. call in pending Pangle callbacks does nothing.
        listener = null
    }
}
