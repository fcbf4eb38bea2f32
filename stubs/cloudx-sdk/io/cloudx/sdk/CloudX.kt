// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): just the members
// that com.melberex calls, answering with plain test ads. See README.md.
package io.cloudx.sdk

import android.content.Context
import android.util.Log
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import java.util.UUID

object CloudX {
    private const val TAG = "CloudX"

    internal var initialized = false
    internal var minLogLevel = CloudXLogLevel.INFO
    internal var hashedUserId: String? = null
    internal var hasUserConsent: Boolean? = null
    internal var doNotSell: Boolean? = null
    internal val userKeyValues = mutableMapOf<String, String>()
    internal val appKeyValues = mutableMapOf<String, String>()

    fun isInitialized(): Boolean = initialized

    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener,
    ) {
        if (configuration.appKey.isBlank()) {
            log(CloudXLogLevel.ERROR, "initialize: the app key is blank")
            listener.onInitializationFailed(CloudXErrorCode.NOT_INITIALIZED.toCloudXError("App key is blank"))
            return
        }
        initialized = true
        log(CloudXLogLevel.INFO, "initialized, plugin ${configuration.pluginVersion}")
        listener.onInitialized(CloudXSdkConfiguration())
    }

    fun getVersion(): String = SDK_VERSION

    fun setMinLogLevel(level: CloudXLogLevel) {
        minLogLevel = level
    }

    fun setHashedUserId(hashedUserId: String) {
        this.hashedUserId = hashedUserId
    }

    fun setUserKeyValue(key: String, value: String) {
        userKeyValues[key] = value
    }

    fun setAppKeyValue(key: String, value: String) {
        appKeyValues[key] = value
    }

    fun clearAllKeyValues() {
        userKeyValues.clear()
        appKeyValues.clear()
    }

    fun setHasUserConsent(hasUserConsent: Boolean?) {
        this.hasUserConsent = hasUserConsent
    }

    fun setDoNotSell(doNotSell: Boolean?) {
        this.doNotSell = doNotSell
    }

    /** The bid with the highest revenue (PubMatic: price) wins; with no bids CloudX wins bare. */
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        val winner = configuration.bids.maxByOrNull { it.revenue }
        listener.onCompleted(
            CloudXArbiterResult(
                id = UUID.randomUUID().toString(),
                platform = winner?.platform ?: CloudXArbiterBid.Platform.CLOUDX,
                bidId = winner?.let { UUID.randomUUID().toString() },
                extras = winner?.extras ?: emptyMap(),
            )
        )
    }

    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd =
        CloudXInterstitialAd(adUnitId, CloudXAdFormat.INTERSTITIAL)

    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd = CloudXRewardedAd(adUnitId)

    fun createAppOpen(context: Context, adUnitId: String): CloudXInterstitialAd =
        CloudXInterstitialAd(adUnitId, CloudXAdFormat.INTERSTITIAL)

    fun createBanner(context: Context, adUnitId: String): CloudXAdView =
        CloudXAdView(context, adUnitId, CloudXAdFormat.BANNER)

    fun createMREC(context: Context, adUnitId: String): CloudXAdView =
        CloudXAdView(context, adUnitId, CloudXAdFormat.MREC)

    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader =
        CloudXNativeAdLoader(context, adUnitId)

    fun showMediationDebugger(context: Context) {
        log(CloudXLogLevel.INFO, "mediation debugger: no mediated networks in this stand-in")
    }

    /** Accepts the data once initialized and answers whether it did. */
    fun reportRevenueData(revenueData: Map<String, Any?>): Boolean {
        if (!initialized) return false
        log(CloudXLogLevel.INFO, "revenue data reported: $revenueData")
        return true
    }

    internal fun log(level: CloudXLogLevel, message: String) {
        if (level == CloudXLogLevel.NONE || level.ordinal > minLogLevel.ordinal) return
        Log.println(if (level == CloudXLogLevel.ERROR) Log.ERROR else Log.INFO, TAG, message)
    }

    /** The error an ad request answers with before initialize or for a blank ad unit, else null. */
    internal fun requestError(adUnitId: String): CloudXError? = when {
        !initialized -> CloudXErrorCode.NOT_INITIALIZED.toCloudXError("CloudX SDK is not initialized")
        adUnitId.isBlank() -> CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("Invalid or empty adUnitId")
        else -> null
    }
}

class CloudXInitializationConfiguration private constructor(
    internal val appKey: String,
    internal val pluginVersion: String?,
) {
    class Builder internal constructor(private val appKey: String) {
        private var pluginVersion: String? = null

        fun setPluginVersion(pluginVersion: String): Builder = apply { this.pluginVersion = pluginVersion }

        fun build(): CloudXInitializationConfiguration = CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}

class CloudXSdkConfiguration internal constructor()

interface CloudXInitializationListener {
    fun onInitialized(sdkConfiguration: CloudXSdkConfiguration)

    fun onInitializationFailed(cloudXError: CloudXError)
}

enum class CloudXLogLevel { NONE, ERROR, WARN, INFO, DEBUG, VERBOSE }
