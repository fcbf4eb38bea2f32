// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): the ad description,
// errors, formats and listeners that com.melberex uses. See README.md.
package io.cloudx.sdk

import android.os.Handler
import android.os.Looper

interface CloudXAd {
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val networkName: String
    val networkPlacement: String?
    val placement: String?
    val revenue: Double
    val adValues: Map<String, String>
    val creativeId: String? get() = null
    val nativeAd: CloudXNativeAd? get() = null
}

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE }

enum class CloudXErrorCode(val code: Int) {
    NOT_INITIALIZED(100),
    INVALID_AD_UNIT(200),
    INTERNAL_ERROR(300),
    AD_NOT_READY(400),
    AD_ALREADY_SHOWING(401),
    ADAPTER_AD_EXPIRED(500),
    ADAPTER_INTERNAL_ERROR(501),
}

class CloudXError(val code: CloudXErrorCode, val message: String, val cause: Throwable? = null) {
    val formattedMessage: String get() = "${code.name} (${code.code}): $message"
}

fun CloudXErrorCode.toCloudXError(message: String? = null): CloudXError = CloudXError(this, message ?: name)

class CloudXReward(val label: String, val amount: Int)

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}

interface CloudXAdViewListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}

interface CloudXInterstitialListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdHidden(ad: CloudXAd)
}

interface CloudXRewardedListener : CloudXInterstitialListener {
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}

/** The test ad this stand-in serves: it names its unit, format, placement and what the app set. */
internal class StandInAd(
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val placement: String?,
    customData: String?,
    extraParameters: Map<String, Any?>,
    override val nativeAd: CloudXNativeAd? = null,
) : CloudXAd {
    override val networkName = "CloudX stand-in"
    override val networkPlacement = "$adUnitId-test"
    override val revenue = 0.01
    override val creativeId = "test-creative"
    override val adValues: Map<String, String> =
        extraParameters.mapValues { it.value.toString() } + listOfNotNull(customData?.let { "customData" to it })
}

/** Ads answer on the main thread, as the SDK's callbacks do. */
internal val mainThread = Handler(Looper.getMainLooper())
