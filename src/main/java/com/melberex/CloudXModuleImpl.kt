/*
 * Connects a React Native JavaScript layer to the CloudX ads SDK. Public methods take calls from
 * JS, turn ReadableMap arguments into plain Kotlin values and drive SDK objects, while SDK
 * listeners send results back as named device events or promise results. Banner and MREC views and
 * interstitial, rewarded and app-open ads each live in a map keyed by ad unit id, are created
 * lazily on first use and are removed on destroy, so calls with the same id reach the same object
 * until then. View work is posted to the UI queue thread, and banner or MREC views are laid out by
 * positionAdView inside a full-screen wrapper over the current activity. After a successful
 * initialize, an orientation listener lays out the created ad views again on rotation, and host
 * destruction tears every ad down.
 */
package com.melberex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers itself as a lifecycle listener in init, so onHostResume, onHostPause and onHostDestroy
 * run for the host of this context.
 */
class CloudXModuleImpl(internal val reactApplicationContext: ReactApplicationContext) :
  LifecycleEventListener {

  /**
   * Holds the last activity seen by maybeGetCurrentActivity, and keeps it when the context later
   * reports none.
   */
  private var currentActivity: Activity? = null
  /**
   * Refreshes the cache when the context has an activity; otherwise returns the one seen last, or
   * null if none was ever seen. The show and attach paths log and return when this yields null.
   */
  internal fun maybeGetCurrentActivity(): Activity? {
    if (reactApplicationContext.hasCurrentActivity()) {
      currentActivity = reactApplicationContext.currentActivity
    }

    return currentActivity
  }

  // **********************************************************************************************
  // MARK: - Core SDK
  // **********************************************************************************************

  fun isInitialized(promise: Promise) {
    promise.resolve(CloudX.isInitialized())
  }

  /**
   * Builds the configuration from the app key and plugin version and settles the promise from the
   * SDK callback. On success it resolves a map with success and message and starts the orientation
   * listener. On failure it rejects with the error code's enum name as code and the error message
   * as text.
   */
  fun initialize(pluginVersion: String, appKey: String, promise: Promise) {
    val configuration = CloudXInitializationConfiguration.builder(appKey)
      .setPluginVersion(pluginVersion)
      .build()

    CloudX.initialize(
      reactApplicationContext,
      configuration,
      object : CloudXInitializationListener {
        override fun onInitialized(sdkConfiguration: CloudXSdkConfiguration) {
          // Started only here, so ad views are laid out again on rotation only after a successful
          // initialize; setupOrientationListener ignores repeat calls.
          setupOrientationListener()
          promise.resolve(
            Arguments.createMap().apply {
              putBoolean("success", true)
              putString("message", "SDK initialized successfully")
            }
          )
        }

        override fun onInitializationFailed(cloudXError: CloudXError) {
          Log.e(TAG, "CloudX SDK initialization failed: ${cloudXError.message}")
          promise.reject(
            cloudXError.code.name,
            cloudXError.message,
            null
          )
        }
      }
    )
  }

  fun isTablet(promise: Promise) {
    // Uses the same 600 dp smallest-width test that positionAdView uses to pick the 728 x 90
    // banner size, so JS can size its layout to match; a smallest width of 411 dp gives false.
    promise.resolve(reactApplicationContext.resources.configuration.smallestScreenWidthDp >= 600)
  }

  fun getVersion(promise: Promise) {
    promise.resolve(CloudX.getVersion())
  }

  /**
   * Matching ignores case, so "DEBUG" and "debug" both give DEBUG, but another spelling such as
   * "warning" falls to INFO.
   */
  fun setMinLogLevel(level: String) {
    CloudX.setMinLogLevel(
      when (level.lowercase()) {
        "none" -> CloudXLogLevel.NONE
        "error" -> CloudXLogLevel.ERROR
        "warn" -> CloudXLogLevel.WARN
        "info" -> CloudXLogLevel.INFO
        "debug" -> CloudXLogLevel.DEBUG
        "verbose" -> CloudXLogLevel.VERBOSE
        else -> CloudXLogLevel.INFO // Default to info for unknown values
      }
    )
  }

  // **********************************************************************************************
  // MARK: - User Management
  // **********************************************************************************************

  fun setHashedUserID(hashedUserID: String) {
    CloudX.setHashedUserId(hashedUserID)
  }

  // **********************************************************************************************
  // MARK: - Key-Values
  // **********************************************************************************************

  fun setUserKeyValue(key: String, value: String) {
    CloudX.setUserKeyValue(key, value)
  }

  fun setAppKeyValue(key: String, value: String) {
    CloudX.setAppKeyValue(key, value)
  }

  // **********************************************************************************************
  // MARK: - Miscellaneous
  // **********************************************************************************************

  fun clearAllKeyValues() {
    CloudX.clearAllKeyValues()
  }

  fun setVisualDebuggingEnabled(enabled: Boolean) {
    // No-op on Android
  }

  fun showMediationDebugger(promise: Promise) {
    // The runnable gets the promise and this module and runs on the UI queue thread, so the
    // promise is settled from there.
    reactApplicationContext.runOnUiQueueThread(ShowMediationDebuggerRunnable(promise, this))
  }

  fun reportRevenueData(revenueData: ReadableMap, promise: Promise) {
    // The map goes through toMap, so nested maps and arrays become Kotlin maps and lists and every
    // number arrives as a Double. The promise resolves with whatever the SDK call returns.
    promise.resolve(CloudX.reportRevenueData(revenueData.toMap()))
  }

  fun setHasUserConsent(hasUserConsent: Boolean?) {
    CloudX.setHasUserConsent(hasUserConsent)
  }

  fun setDoNotSell(isDoNotSell: Boolean?) {
    CloudX.setDoNotSell(isDoNotSell)
  }

  fun arbiter(configuration: ReadableMap, promise: Promise) {
    // Bids are parsed by arbiterBids, which drops malformed entries, so a missing or invalid bids
    // list still reaches the SDK as an empty list. The promise is only ever resolved, from
    // onCompleted, with the result converted by toWritableMap.
    CloudX.arbiter(
      CloudXArbiterConfiguration.builder(arbiterBids(configuration)).build(),
      object : CloudXArbiterListener {
        override fun onCompleted(result: CloudXArbiterResult) {
          promise.resolve(result.toWritableMap())
        }
      }
    )
  }

  // **********************************************************************************************
  // MARK: - Ads / Banner Ads
  // **********************************************************************************************

  fun createBanner(adUnitId: String, position: String) {
    // Plain create passes zero offsets, so the view sits flush against the edges named by its
    // position.
    createAdView(adUnitId, CloudXAdFormat.BANNER, position, 0.0, 0.0)
  }

  fun createBannerWithOffsets(adUnitId: String, position: String, xOffset: Double, yOffset: Double) {
    createAdView(adUnitId, CloudXAdFormat.BANNER, position, xOffset, yOffset)
  }

  fun setBannerBackgroundColor(adUnitId: String, hexColorString: String) {
    setAdViewBackgroundColor(adUnitId, CloudXAdFormat.BANNER, hexColorString)
  }

  fun setBannerPlacement(adUnitId: String, placement: String?) {
    setAdViewPlacement(adUnitId, CloudXAdFormat.BANNER, placement)
  }

  fun setBannerCustomData(adUnitId: String, customData: String?) {
    setAdViewCustomData(adUnitId, CloudXAdFormat.BANNER, customData)
  }

  fun setBannerExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
    setAdViewExtraParameters(adUnitId, CloudXAdFormat.BANNER, extraParameters)
  }

  /**
   * Keeps the offsets stored for this id, and falls back to zero when none were stored.
   */
  fun updateBannerPosition(adUnitId: String, position: String) {
    updateAdViewPosition(
      adUnitId,
      CloudXAdFormat.BANNER,
      position,
      adViewOffsetsDp[adUnitId] ?: DEFAULT_AD_VIEW_OFFSET_DP
    )
  }

  /**
   * Reuses the stored position. If no position was ever stored for this id, updateAdViewPosition
   * gets null and the new offsets are not kept.
   */
  fun updateBannerOffsets(adUnitId: String, xOffset: Double, yOffset: Double) {
    updateAdViewPosition(
      adUnitId,
      CloudXAdFormat.BANNER,
      adViewPositions[adUnitId],
      Pair(xOffset.toFloat(), yOffset.toFloat())
    )
  }

  fun startBannerAutoRefresh(adUnitId: String) {
    startAdViewAutoRefresh(adUnitId, CloudXAdFormat.BANNER)
  }

  fun stopBannerAutoRefresh(adUnitId: String) {
    stopAdViewAutoRefresh(adUnitId, CloudXAdFormat.BANNER)
  }

  fun showBanner(adUnitId: String) {
    showAdView(adUnitId, CloudXAdFormat.BANNER)
  }

  fun hideBanner(adUnitId: String) {
    hideAdView(adUnitId, CloudXAdFormat.BANNER)
  }

  fun destroyBanner(adUnitId: String) {
    destroyAdView(adUnitId, CloudXAdFormat.BANNER)
  }

  // **********************************************************************************************
  // MARK: - Ads / MREC Ads
  // **********************************************************************************************

  fun createMREC(adUnitId: String, position: String) {
    createAdView(adUnitId, CloudXAdFormat.MREC, position, 0.0, 0.0)
  }

  fun createMRECWithOffsets(adUnitId: String, position: String, xOffset: Double, yOffset: Double) {
    createAdView(adUnitId, CloudXAdFormat.MREC, position, xOffset, yOffset)
  }

  fun setMRECBackgroundColor(adUnitId: String, hexColorString: String) {
    setAdViewBackgroundColor(adUnitId, CloudXAdFormat.MREC, hexColorString)
  }

  fun setMRECPlacement(adUnitId: String, placement: String?) {
    setAdViewPlacement(adUnitId, CloudXAdFormat.MREC, placement)
  }

  fun setMRECCustomData(adUnitId: String, customData: String?) {
    setAdViewCustomData(adUnitId, CloudXAdFormat.MREC, customData)
  }

  fun setMRECExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
    setAdViewExtraParameters(adUnitId, CloudXAdFormat.MREC, extraParameters)
  }

  fun updateMRECPosition(adUnitId: String, position: String) {
    updateAdViewPosition(
      adUnitId,
      CloudXAdFormat.MREC,
      position,
      adViewOffsetsDp[adUnitId] ?: DEFAULT_AD_VIEW_OFFSET_DP
    )
  }

  fun updateMRECOffsets(adUnitId: String, xOffset: Double, yOffset: Double) {
    updateAdViewPosition(
      adUnitId,
      CloudXAdFormat.MREC,
      adViewPositions[adUnitId],
      Pair(xOffset.toFloat(), yOffset.toFloat())
    )
  }

  fun startMRECAutoRefresh(adUnitId: String) {
    startAdViewAutoRefresh(adUnitId, CloudXAdFormat.MREC)
  }

  fun stopMRECAutoRefresh(adUnitId: String) {
    stopAdViewAutoRefresh(adUnitId, CloudXAdFormat.MREC)
  }

  fun showMREC(adUnitId: String) {
    showAdView(adUnitId, CloudXAdFormat.MREC)
  }

  fun hideMREC(adUnitId: String) {
    hideAdView(adUnitId, CloudXAdFormat.MREC)
  }

  fun destroyMREC(adUnitId: String) {
    destroyAdView(adUnitId, CloudXAdFormat.MREC)
  }

  // **********************************************************************************************
  // MARK: - Ads / Interstitial
  // **********************************************************************************************

  fun loadInterstitial(adUnitId: String) {
    // retrieveInterstitial creates and registers the ad with its listeners on first use, so a load
    // before any other call is enough. Results come back as OnInterstitial events, not as a return
    // value.
    retrieveInterstitial(adUnitId).load()
  }

  fun setInterstitialExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
    // The ad is looked up once per key, but retrieveInterstitial returns the same stored object
    // each time. A JS null reaches the ad as null, and blank keys are skipped.
    applyExtraParameters(extraParameters) { key, value ->
      retrieveInterstitial(adUnitId).setExtraParameter(key, value)
    }
  }

  fun isInterstitialReady(adUnitId: String, promise: Promise) {
    // Asking before any load creates the ad, which then reports not ready.
    promise.resolve(retrieveInterstitial(adUnitId).isAdReady())
  }

  fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
    // Runs on the UI queue thread because show needs the activity. With no activity it only logs,
    // and no display-failed event is sent to JS.
    reactApplicationContext.runOnUiQueueThread {
      val ad = retrieveInterstitial(adUnitId)
      val activity = maybeGetCurrentActivity()
      if (activity == null) {
        Log.e(TAG, "showInterstitial: no activity available")
        return@runOnUiQueueThread
      }
      ad.show(activity, placement, customData)
    }
  }

  fun destroyInterstitial(adUnitId: String) {
    reactApplicationContext.runOnUiQueueThread {
      // Listeners are cleared before destroy so the destroyed ad sends no further events. Removing
      // the entry makes the next call for this id create a fresh ad.
      interstitials.remove(adUnitId)?.let {
        it.setListener(null)
        it.setRevenueListener(null)
        it.destroy()
      }
    }
  }

  // **********************************************************************************************
  // MARK: - Ads / Rewarded
  // **********************************************************************************************

  fun loadRewarded(adUnitId: String) {
    retrieveRewarded(adUnitId).load()
  }

  fun setRewardedExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
    applyExtraParameters(extraParameters) { key, value ->
      retrieveRewarded(adUnitId).setExtraParameter(key, value)
    }
  }

  fun isRewardedReady(adUnitId: String, promise: Promise) {
    promise.resolve(retrieveRewarded(adUnitId).isAdReady())
  }

  fun showRewarded(adUnitId: String, placement: String?, customData: String?) {
    reactApplicationContext.runOnUiQueueThread {
      val ad = retrieveRewarded(adUnitId)
      val activity = maybeGetCurrentActivity()
      if (activity == null) {
        Log.e(TAG, "showRewarded: no activity available")
        return@runOnUiQueueThread
      }
      ad.show(activity, placement, customData)
    }
  }

  fun destroyRewarded(adUnitId: String) {
    reactApplicationContext.runOnUiQueueThread {
      rewardedAds.remove(adUnitId)?.let {
        it.setListener(null)
        it.setRevenueListener(null)
        it.destroy()
      }
    }
  }

  // **********************************************************************************************
  // MARK: - Ads / App Open
  // **********************************************************************************************

  fun loadAppOpen(adUnitId: String) {
    // App-open ads are CloudXInterstitialAd objects kept in their own map, so one ad unit id can
    // hold an interstitial and an app-open ad side by side.
    retrieveAppOpen(adUnitId).load()
  }

  fun setAppOpenExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
    applyExtraParameters(extraParameters) { key, value ->
      retrieveAppOpen(adUnitId).setExtraParameter(key, value)
    }
  }

  fun isAppOpenReady(adUnitId: String, promise: Promise) {
    promise.resolve(retrieveAppOpen(adUnitId).isAdReady())
  }

  fun showAppOpen(adUnitId: String, placement: String?, customData: String?) {
    reactApplicationContext.runOnUiQueueThread {
      val ad = retrieveAppOpen(adUnitId)
      val activity = maybeGetCurrentActivity()
      if (activity == null) {
        Log.e(TAG, "showAppOpen: no activity available")
        return@runOnUiQueueThread
      }
      ad.show(activity, placement, customData)
    }
  }

  fun destroyAppOpen(adUnitId: String) {
    reactApplicationContext.runOnUiQueueThread {
      appOpenAds.remove(adUnitId)?.let {
        it.setListener(null)
        it.setRevenueListener(null)
        it.destroy()
      }
    }
  }

  // **********************************************************************************************
  // MARK: - Ads / Native
  // **********************************************************************************************

  fun loadNativeAd(adUnitId: String, options: ReadableMap, promise: Promise) {
    // The promise goes to the runnable together with the options and this module, and the work
    // runs on the UI queue thread.
    reactApplicationContext.runOnUiQueueThread(LoadNativeAdRunnable(promise, adUnitId, this, options))
  }

  fun destroyNativeAd(nativeAdId: String) {
    reactApplicationContext.runOnUiQueueThread(DestroyNativeAdRunnable(nativeAdId, this))
  }

  /**
   * Reads the option names of the native ad view (placement, customData and the video options)
   * from the loadNativeAd options.
   */
  internal fun applyNativeAdOptions(loader: CloudXNativeAdLoader, options: ReadableMap) {
    // An option that is missing or of another type goes in as null for the two strings and as
    // false for the three video flags, so { startVideoUnmuted: "yes" } counts as false.
    loader.applyLoadOptions(
      options.stringValue("placement"),
      options.stringValue("customData"),
      options.booleanValue("disableVideoFullScreen"),
      options.booleanValue("startVideoUnmuted"),
      options.booleanValue("hideVideoMediaControls")
    )
  }

  // **********************************************************************************************
  // MARK: - Internal

  private val interstitials = ConcurrentHashMap<String, CloudXInterstitialAd>()

  /**
   * Holds rewarded ads by ad unit id. retrieveRewarded fills it, and destroyRewarded or
   * onHostDestroy empties it.
   */
  private val rewardedAds = ConcurrentHashMap<String, CloudXRewardedAd>()

  /**
   * Holds app-open ads by ad unit id, apart from interstitials even though both use
   * CloudXInterstitialAd.
   */
  private val appOpenAds = ConcurrentHashMap<String, CloudXInterstitialAd>()

  /**
   * Native ads loaded by loadNativeAd, by native ad id.
   */
  internal val nativeAdHolders = ConcurrentHashMap<String, CloudXNativeAdHolder>()

  /**
   * Holds banner and MREC views by ad unit id. It is the one registry that retrieveAdView reads
   * and writes, so a banner and an MREC with the same id resolve to the same view.
   */
  private val adViews = ConcurrentHashMap<String, CloudXAdView>()
  /**
   * Holds the formats of views set up through createAdView. The orientation listener and
   * onHostDestroy walk only this map, so a view registered by a placement or custom data call
   * alone is not in it.
   */
  private val adViewAdFormats = ConcurrentHashMap<String, CloudXAdFormat>()
  /**
   * Holds position names such as TOP_LEFT. An empty string marks a view that a placement or custom
   * data call created before createAdView ran.
   */
  private val adViewPositions = ConcurrentHashMap<String, String>()
  /**
   * Holds offsets in dp, which positionAdView converts to pixels.
   */
  private val adViewOffsetsDp = ConcurrentHashMap<String, Pair<Float, Float>>()
  /**
   * Holds extra parameters set before the view exists. createAdView applies them, and only
   * destroyAdView drops them.
   */
  private val adViewExtraParameters = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()
  /**
   * Holds ids for which show was called before the view existed. createAdView shows them, and
   * hideAdView cancels the request.
   */
  private val adUnitIdsToShowAfterCreate = ConcurrentHashMap.newKeySet<String>()

  /**
   * Zero offsets, used whenever none are stored for an id.
   */
  private val DEFAULT_AD_VIEW_OFFSET_DP = Pair(0f, 0f)

  private fun createAdViewListener(
    adUnitId: String,
    adFormat: CloudXAdFormat
  ): CloudXAdViewListener {
    // The format picks one family of event names here, so each listener sends only banner or only
    // MREC events. Any format other than MREC uses the banner names.
    val isMrec = adFormat == CloudXAdFormat.MREC
    val loadedEvent = if (isMrec) "OnMRecAdLoadedEvent" else "OnBannerAdLoadedEvent"
    val loadFailedEvent = if (isMrec) "OnMRecAdLoadFailedEvent" else "OnBannerAdLoadFailedEvent"
    val clickedEvent = if (isMrec) "OnMRecAdClickedEvent" else "OnBannerAdClickedEvent"
    val expandedEvent = if (isMrec) "OnMRecAdExpandedEvent" else "OnBannerAdExpandedEvent"
    val collapsedEvent = if (isMrec) "OnMRecAdCollapsedEvent" else "OnBannerAdCollapsedEvent"

    return object : CloudXAdViewListener {
      override fun onAdLoaded(ad: CloudXAd) {
        // Layout runs on every load, so a refreshed ad is laid out again with the stored position
        // and offsets.
        positionAdView(adUnitId, adFormat)

        // Auto Refresh should only be on while the ad view is visible
        val adView = retrieveAdView(adUnitId, adFormat)
        if (adView != null && (adView.visibility != View.VISIBLE || adView.parent == null)) {
          adView.stopAutoRefresh()
        }

        sendReactNativeEvent(loadedEvent, getAdInfo(ad))
      }

      /**
       * The SDK supplies the ad unit id on failure; this parameter shadows the outer one.
       */
      override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
        sendReactNativeEvent(loadFailedEvent, getAdLoadFailedInfo(adUnitId, error))
      }

      override fun onAdClicked(ad: CloudXAd) {
        sendReactNativeEvent(clickedEvent, getAdInfo(ad))
      }

      override fun onAdExpanded(ad: CloudXAd) {
        sendReactNativeEvent(expandedEvent, getAdInfo(ad))
      }

      override fun onAdCollapsed(ad: CloudXAd) {
        sendReactNativeEvent(collapsedEvent, getAdInfo(ad))
      }
    }
  }

  private fun createAdViewRevenueListener(
    adUnitId: String,
    adFormat: CloudXAdFormat
  ): CloudXAdRevenueListener {
    // Revenue events use the same MREC-or-banner choice as createAdViewListener.
    val revenueEvent = if (adFormat == CloudXAdFormat.MREC) {
      "OnMRecAdRevenuePaid"
    } else {
      "OnBannerAdRevenuePaid"
    }

    return object : CloudXAdRevenueListener {
      override fun onAdRevenuePaid(ad: CloudXAd) {
        sendReactNativeEvent(revenueEvent, getAdInfo(ad))
      }
    }
  }

  /**
   * Each callback maps to one JS event name, and getConstants exposes the same strings.
   */
  private fun createInterstitialListener(adUnitId: String): CloudXInterstitialListener {
    return object : CloudXInterstitialListener {
      override fun onAdLoaded(ad: CloudXAd) {
        sendReactNativeEvent("OnInterstitialLoadedEvent", getAdInfo(ad))
      }

      override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
        sendReactNativeEvent(
          "OnInterstitialLoadFailedEvent",
          getAdLoadFailedInfo(adUnitId, error)
        )
      }

      override fun onAdClicked(ad: CloudXAd) {
        sendReactNativeEvent("OnInterstitialClickedEvent", getAdInfo(ad))
      }

      override fun onAdDisplayed(ad: CloudXAd) {
        sendReactNativeEvent("OnInterstitialDisplayedEvent", getAdInfo(ad))
      }

      override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) {
        sendReactNativeEvent(
          "OnInterstitialDisplayFailedEvent",
          getAdDisplayFailedInfo(ad, error)
        )
      }

      override fun onAdHidden(ad: CloudXAd) {
        sendReactNativeEvent("OnInterstitialHiddenEvent", getAdInfo(ad))
      }
    }
  }

  private fun createRewardedListener(adUnitId: String): CloudXRewardedListener {
    return object : CloudXRewardedListener {
      override fun onAdLoaded(ad: CloudXAd) {
        sendReactNativeEvent("OnRewardedAdLoadedEvent", getAdInfo(ad))
      }

      override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
        sendReactNativeEvent(
          "OnRewardedAdLoadFailedEvent",
          getAdLoadFailedInfo(adUnitId, error)
        )
      }

      override fun onAdClicked(ad: CloudXAd) {
        sendReactNativeEvent("OnRewardedAdClickedEvent", getAdInfo(ad))
      }

      override fun onAdDisplayed(ad: CloudXAd) {
        sendReactNativeEvent("OnRewardedAdDisplayedEvent", getAdInfo(ad))
      }

      override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) {
        sendReactNativeEvent(
          "OnRewardedAdDisplayFailedEvent",
          getAdDisplayFailedInfo(ad, error)
        )
      }

      override fun onAdHidden(ad: CloudXAd) {
        sendReactNativeEvent("OnRewardedAdHiddenEvent", getAdInfo(ad))
      }

      /**
       * The reward event carries the usual ad info plus rewardLabel and rewardAmount from the SDK
       * reward.
       */
      override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) {
        sendReactNativeEvent(
          "OnRewardedAdReceivedRewardEvent",
          getAdInfo(ad).apply {
            putString("rewardLabel", reward.label)
            putInt("rewardAmount", reward.amount)
          }
        )
      }
    }
  }

  /**
   * Uses the CloudXAdEvents names, the same constants that getConstants returns for app-open
   * events.
   */
  private fun createAppOpenListener(adUnitId: String): CloudXInterstitialListener {
    return object : CloudXInterstitialListener {
      override fun onAdLoaded(ad: CloudXAd) {
        sendReactNativeEvent(CloudXAdEvents.ON_APPOPEN_LOADED_EVENT, getAdInfo(ad))
      }

      override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
        sendReactNativeEvent(
          CloudXAdEvents.ON_APPOPEN_LOAD_FAILED_EVENT,
          getAdLoadFailedInfo(adUnitId, error)
        )
      }

      override fun onAdClicked(ad: CloudXAd) {
        sendReactNativeEvent(CloudXAdEvents.ON_APPOPEN_CLICKED_EVENT, getAdInfo(ad))
      }

      override fun onAdDisplayed(ad: CloudXAd) {
        sendReactNativeEvent(CloudXAdEvents.ON_APPOPEN_DISPLAYED_EVENT, getAdInfo(ad))
      }

      override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) {
        sendReactNativeEvent(
          CloudXAdEvents.ON_APPOPEN_DISPLAY_FAILED_EVENT,
          getAdDisplayFailedInfo(ad, error)
        )
      }

      override fun onAdHidden(ad: CloudXAd) {
        sendReactNativeEvent(CloudXAdEvents.ON_APPOPEN_HIDDEN_EVENT, getAdInfo(ad))
      }
    }
  }

  /**
   * Makes one listener per full-screen ad. The caller picks the event name, so interstitial,
   * rewarded and app-open ads share this code.
   */
  private fun createFullscreenRevenueListener(
    adUnitId: String,
    eventName: String
  ): CloudXAdRevenueListener {
    return object : CloudXAdRevenueListener {
      override fun onAdRevenuePaid(ad: CloudXAd) {
        sendReactNativeEvent(eventName, getAdInfo(ad))
      }
    }
  }

  // MARK: Ad View

  private fun createAdView(
    adUnitId: String,
    adFormat: CloudXAdFormat,
    position: String,
    xOffsetDps: Double,
    yOffsetDps: Double
  ) {
    // Everything runs on the UI queue thread, where view creation, loading and layout happen.
    reactApplicationContext.runOnUiQueueThread {
      val offsetsDp = Pair(xOffsetDps.toFloat(), yOffsetDps.toFloat())
      // Passing a non-null position makes retrieveAdView create the view if needed; an existing
      // view is reused.
      val adView = retrieveAdView(
        adUnitId,
        adFormat,
        position,
        offsetsDp
      ) ?: return@runOnUiQueueThread
      // A view made earlier by a placement or custom data call takes this position and these offsets.
      adViewPositions[adUnitId] = position
      adViewOffsetsDp[adUnitId] = offsetsDp
      // Recording the format here is what puts the view under rotation handling and onHostDestroy
      // teardown.
      adViewAdFormats[adUnitId] = adFormat
      // Parameters queued by setAdViewExtraParameters before the view existed are applied before
      // load, so the first request carries them.
      applyPendingExtraParameters(adUnitId, adView)
      adView.load()

      // A show that arrived first is honoured now. showAdView posts its own runnable, which finds
      // the view already registered.
      if (adUnitIdsToShowAfterCreate.contains(adUnitId)) {
        showAdView(adUnitId, adFormat)
        adUnitIdsToShowAfterCreate.remove(adUnitId)
      }
    }
  }

  private fun setAdViewPlacement(adUnitId: String, adFormat: CloudXAdFormat, placement: String?) {
    // retrieveAdView is given a non-null position here, so calling it also registers the view, with
    // an empty position until createAdView sets one.
    reactApplicationContext.runOnUiQueueThread {
      // Creates the ad view if it does not exist yet
      val adView = retrieveAdView(adUnitId, adFormat, "", DEFAULT_AD_VIEW_OFFSET_DP)
        ?: return@runOnUiQueueThread
      adView.setPlacement(placement)
    }
  }

  private fun setAdViewCustomData(adUnitId: String, adFormat: CloudXAdFormat, customData: String?) {
    reactApplicationContext.runOnUiQueueThread {
      // Creates the ad view if it does not exist yet
      val adView = retrieveAdView(adUnitId, adFormat, "", DEFAULT_AD_VIEW_OFFSET_DP)
        ?: return@runOnUiQueueThread
      adView.setCustomData(customData)
    }
  }

  private fun setAdViewExtraParameters(
    adUnitId: String,
    adFormat: CloudXAdFormat,
    extraParameters: ReadableMap
  ) {
    // Extra parameters never create the view. If the view exists they go straight to it; otherwise
    // they are queued for createAdView.
    reactApplicationContext.runOnUiQueueThread {
      val adView = retrieveAdView(adUnitId, adFormat)
      if (adView != null) {
        applyExtraParameters(extraParameters) { key, value ->
          adView.setExtraParameter(key, value)
        }
      } else {
        // The queue is a ConcurrentHashMap, which cannot hold null values, so a null from JS
        // removes the key instead. For example, {a: 1} followed by {a: null} leaves nothing queued
        // for a.
        val pendingParameters = adViewExtraParameters.getOrPut(adUnitId) { ConcurrentHashMap() }
        applyExtraParameters(extraParameters) { key, value ->
          if (value == null) {
            pendingParameters.remove(key)
          } else {
            pendingParameters[key] = value
          }
        }
      }
    }
  }

  /**
   * Entries are applied but left in the map, so a later createAdView for the same id applies them
   * again.
   */
  private fun applyPendingExtraParameters(adUnitId: String, adView: CloudXAdView) {
    val params = adViewExtraParameters[adUnitId] ?: return
    params.forEach { (key, value) ->
      adView.setExtraParameter(key, value)
    }
  }

  /**
   * Walks the top-level keys, skips blank ones such as "" or "  ", and hands each key with its
   * converted value to apply.
   */
  private fun applyExtraParameters(
    extraParameters: ReadableMap,
    apply: (String, Any?) -> Unit
  ) {
    val iterator = extraParameters.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (key.isBlank()) {
        continue
      }
      apply(key, extraParameters.toAnyValue(key))
    }
  }

  /**
   * Numbers always come back as Double, so 3 from JS arrives as 3.0. Maps and arrays are converted
   * recursively, and a nested map or array read as null becomes null.
   */
  private fun ReadableMap.toAnyValue(key: String): Any? {
    return when (getType(key)) {
      ReadableType.Null -> null
      ReadableType.Boolean -> getBoolean(key)
      ReadableType.Number -> getDouble(key)
      ReadableType.String -> getString(key)
      ReadableType.Map -> getMap(key)?.toMap()
      ReadableType.Array -> getArray(key)?.toList()
    }
  }

  /**
   * Unlike applyExtraParameters, this keeps every key, blank ones included.
   */
  private fun ReadableMap.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      map[key] = toAnyValue(key)
    }

    return map
  }

  /**
   * Keeps element order; nested values go through the same conversion as map values.
   */
  private fun ReadableArray.toList(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until size()) {
      list.add(toAnyValue(index))
    }

    return list
  }

  private fun ReadableArray.toAnyValue(index: Int): Any? {
    return when (getType(index)) {
      ReadableType.Null -> null
      ReadableType.Boolean -> getBoolean(index)
      ReadableType.Number -> getDouble(index)
      ReadableType.String -> getString(index)
      ReadableType.Map -> getMap(index)?.toMap()
      ReadableType.Array -> getArray(index)?.toList()
    }
  }

  // endregion

  // region Arbiter

  private fun arbiterBids(configuration: ReadableMap): List<CloudXArbiterBid> {
    // A missing bids key, or a bids value of another type, gives an empty list rather than an
    // error.
    if (!configuration.hasKey("bids") || configuration.getType("bids") != ReadableType.Array) {
      return emptyList()
    }

    val bids = configuration.getArray("bids") ?: return emptyList()
    val result = mutableListOf<CloudXArbiterBid>()
    // Bids keep their input order, and each rejected one is logged with its index. For example, [a
    // pubmatic bid with a price, 5, a bid with platform "x"] yields only the first bid.
    for (index in 0 until bids.size()) {
      if (bids.getType(index) != ReadableType.Map) {
        Log.w(TAG, "arbiter: ignoring non-map bid at index=$index")
        continue
      }

      val bid = bids.getMap(index) ?: continue
      val arbiterBid = toArbiterBid(bid, index) ?: continue
      result.add(arbiterBid)
    }

    return result
  }

  private fun toArbiterBid(bid: ReadableMap, index: Int): CloudXArbiterBid? {
    // Platform matching ignores case, so "levelplay" works. A missing or non-string platform
    // becomes null and is logged as unsupported.
    val platform = bid.stringValue("platform")?.uppercase()
    return when (platform) {
      "CLOUDX" -> cloudXArbiterBid(bid, index)
      "LEVELPLAY" -> levelPlayArbiterBid(bid, index)
      "PUBMATIC" -> pubMaticArbiterBid(bid, index)
      else -> {
        Log.w(
          TAG,
          "arbiter: ignoring bid with unsupported platform=$platform at index=$index"
        )
        null
      }
    }
  }

  private fun cloudXArbiterBid(adBid: ReadableMap, index: Int): CloudXArbiterBid? {
    // The ad must be a map under "ad"; any other type counts as missing.
    val ad = if (adBid.hasKey("ad") && adBid.getType("ad") == ReadableType.Map) {
      adBid.getMap("ad")
    } else {
      null
    }
    if (ad == null) {
      Log.w(TAG, "arbiter: ignoring CLOUDX bid with missing ad at index=$index")
      return null
    }

    val adUnitId = ad.stringValue("adUnitId")
    val adFormat = ad.stringValue("adFormat")?.toCloudXAdFormatOrNull()
    val networkName = ad.stringValue("networkName")
    // Unit id, a format accepted by toCloudXAdFormatOrNull, and network name are all required;
    // blank strings count as missing.
    if (adUnitId.isNullOrBlank() || adFormat == null || networkName.isNullOrBlank()) {
      Log.w(TAG, "arbiter: ignoring CLOUDX bid with missing required ad fields at index=$index")
      return null
    }

    // Blank optional strings become null, revenue is 0.0 when absent or not a number, and adValues
    // keeps only string entries.
    return CloudXArbiterBid.cloudX(
      ReactNativeCloudXAd(
        adUnitId = adUnitId,
        adFormat = adFormat,
        networkName = networkName,
        networkPlacement = ad.optionalStringValue("networkPlacement"),
        placement = ad.optionalStringValue("placement"),
        revenue = ad.doubleValue("revenue") ?: 0.0,
        adValues = ad.stringMapValue("adValues")
      )
    )
  }

  private fun levelPlayArbiterBid(bid: ReadableMap, index: Int): CloudXArbiterBid? {
    val networkName = bid.stringValue("networkName")
    val revenue = bid.doubleValue("revenue")
    val precision = bid.stringValue("precision")
    // Unlike the CLOUDX path, revenue is required here and must be a number. Precision must be a
    // non-blank string.
    if (networkName.isNullOrBlank() || revenue == null || precision.isNullOrBlank()) {
      Log.w(TAG, "arbiter: ignoring LEVELPLAY bid with missing required fields at index=$index")
      return null
    }

    return CloudXArbiterBid.levelPlay(
      networkName,
      revenue,
      precision,
      bid.stringMapValue("extras")
    )
  }

  private fun pubMaticArbiterBid(bid: ReadableMap, index: Int): CloudXArbiterBid? {
    // Price is the only required field. A price sent as a string such as "1.5" is not a number and
    // rejects the bid.
    val price = bid.doubleValue("price")
    if (price == null) {
      Log.w(TAG, "arbiter: ignoring PUBMATIC bid with missing price at index=$index")
      return null
    }

    return CloudXArbiterBid.pubmatic(
      price,
      bid.optionalStringValue("partnerName"),
      bid.stringMapValue("extras")
    )
  }

  /**
   * Matches names without regard to case. Kotlin's uppercase uses the invariant locale, so "mrec"
   * maps to MREC on any device locale; other names give null.
   */
  private fun String.toCloudXAdFormatOrNull(): CloudXAdFormat? {
    return when (uppercase()) {
      CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
      CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
      CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
      CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
      CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
      else -> null
    }
  }

  private fun ReadableMap.stringValue(key: String): String? {
    // Returns null unless the key exists and holds a string, so a number under that key is treated
    // as absent.
    if (!hasKey(key) || getType(key) != ReadableType.String) {
      return null
    }

    return getString(key)
  }

  /**
   * Blank strings such as "" or " " become null too.
   */
  private fun ReadableMap.optionalStringValue(key: String): String? {
    val value = stringValue(key)
    return if (value.isNullOrBlank()) null else value
  }

  /**
   * Gives false when the key is missing or holds another type, so only a real true gives true.
   */
  private fun ReadableMap.booleanValue(key: String): Boolean =
    hasKey(key) && getType(key) == ReadableType.Boolean && getBoolean(key)

  private fun ReadableMap.doubleValue(key: String): Double? {
    if (!hasKey(key) || getType(key) != ReadableType.Number) {
      return null
    }

    return getDouble(key)
  }

  /**
   * Keeps only non-blank keys with string values; for example {a: "1", b: 2, " ": "x"} becomes {a:
   * "1"}.
   */
  private fun ReadableMap.stringMapValue(key: String): Map<String, String> {
    if (!hasKey(key) || getType(key) != ReadableType.Map) {
      return emptyMap()
    }

    val nested = getMap(key) ?: return emptyMap()
    val result = mutableMapOf<String, String>()
    val iterator = nested.keySetIterator()
    while (iterator.hasNextKey()) {
      val nestedKey = iterator.nextKey()
      if (nestedKey.isNotBlank() && nested.getType(nestedKey) == ReadableType.String) {
        val nestedValue = nested.getString(nestedKey) ?: continue
        result[nestedKey] = nestedValue
      }
    }

    return result
  }

  /**
   * Platform is sent as its enum name, and extras go through their own conversion.
   */
  private fun CloudXArbiterResult.toWritableMap(): WritableMap {
    return Arguments.createMap().apply {
      putString("id", id)
      putString("platform", platform.name)
      putString("bidId", bidId)
      putMap("extras", extras.toWritableMap())
    }
  }

  /**
   * Acts only on a view that already exists. With a null position nothing is stored or laid out,
   * which is how offsets are not kept for a view with no stored position.
   */
  private fun updateAdViewPosition(
    adUnitId: String,
    adFormat: CloudXAdFormat,
    position: String?,
    offsetsDp: Pair<Float, Float>
  ) {
    reactApplicationContext.runOnUiQueueThread {
      retrieveAdView(adUnitId, adFormat) ?: return@runOnUiQueueThread
      if (position != null) {
        adViewPositions[adUnitId] = position
        adViewOffsetsDp[adUnitId] = offsetsDp

        // Layout happens right away, but positionAdView logs and returns when the view is not
        // attached yet.
        positionAdView(adUnitId, adFormat)
      }
    }
  }

  private fun showAdView(adUnitId: String, adFormat: CloudXAdFormat) {
    reactApplicationContext.runOnUiQueueThread {
      // An absent view records the id so that createAdView shows it once the view exists.
      val adView = retrieveAdView(adUnitId, adFormat)
      if (adView == null) {
        adUnitIdsToShowAfterCreate.add(adUnitId)
        return@runOnUiQueueThread
      }

      // Only a detached view is attached and laid out; an attached one keeps its current layout.
      if (adView.parent == null) {
        maybeAttachToCurrentActivity(adView)
        positionAdView(adUnitId, adFormat)
      }

      adView.visibility = View.VISIBLE

      // Auto Refresh should only be on while the ad view is visible
      adView.startAutoRefresh()
    }
  }

  private fun hideAdView(adUnitId: String, adFormat: CloudXAdFormat) {
    reactApplicationContext.runOnUiQueueThread {
      // The pending show is cancelled first, so a hide that comes before create keeps the view
      // hidden once it exists.
      adUnitIdsToShowAfterCreate.remove(adUnitId)

      val adView = retrieveAdView(adUnitId, adFormat) ?: return@runOnUiQueueThread

      // GONE keeps the view attached, so a later show only makes it visible and does not attach or
      // lay it out again.
      adView.visibility = View.GONE

      // Auto Refresh should only be on while the ad view is visible
      adView.stopAutoRefresh()
    }
  }

  private fun destroyAdView(adUnitId: String, adFormat: CloudXAdFormat) {
    reactApplicationContext.runOnUiQueueThread {
      // Does nothing for an id with no view.
      val adView = retrieveAdView(adUnitId, adFormat) ?: return@runOnUiQueueThread
      val parent = adView.parent as? ViewGroup
      parent?.removeView(adView)
      // The full-screen wrapper from maybeAttachToCurrentActivity holds only this view, so it goes too.
      (parent?.parent as? ViewGroup)?.removeView(parent)

      // Listeners are cleared before destroy so no more events for this id reach JS.
      adView.setListener(null)
      adView.setRevenueListener(null)
      adView.destroy()

      // All per-id state is cleared, so a later create with this id starts over with the new
      // position and offsets and no queued parameters.
      adViews.remove(adUnitId)
      adViewAdFormats.remove(adUnitId)
      adViewPositions.remove(adUnitId)
      adViewOffsetsDp.remove(adUnitId)
      adViewExtraParameters.remove(adUnitId)
      adUnitIdsToShowAfterCreate.remove(adUnitId)
    }
  }

  private fun setAdViewBackgroundColor(adUnitId: String, adFormat: CloudXAdFormat, hexColorString: String) {
    reactApplicationContext.runOnUiQueueThread {
      val adView = retrieveAdView(adUnitId, adFormat) ?: return@runOnUiQueueThread
      try {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Anything it rejects is
        // logged and leaves the color unchanged.
        adView.setBackgroundColor(Color.parseColor(hexColorString))
      } catch (error: IllegalArgumentException) {
        Log.e(TAG, "setAdViewBackgroundColor: invalid color string \"$hexColorString\"", error)
      }
    }
  }


  // MARK: Ad View - Auto Refresh

  private fun startAdViewAutoRefresh(adUnitId: String, adFormat: CloudXAdFormat) {
    reactApplicationContext.runOnUiQueueThread {
      // Missing views are ignored. This call does not change visibility; showAdView, hideAdView
      // and onAdLoaded also start or stop refresh.
      retrieveAdView(adUnitId, adFormat)?.startAutoRefresh()
    }
  }

  private fun stopAdViewAutoRefresh(adUnitId: String, adFormat: CloudXAdFormat) {
    reactApplicationContext.runOnUiQueueThread {
      retrieveAdView(adUnitId, adFormat)?.stopAutoRefresh()
    }
  }

  // region MARK: Ad Views

  // Wraps the ad view in a full-screen RelativeLayout added to the current Activity's content view.
  private fun maybeAttachToCurrentActivity(adView: CloudXAdView) {
    // Attached views are left where they are, which keeps one wrapper per view.
    if (adView.parent != null) {
      return
    }

    val activity = maybeGetCurrentActivity()
    if (activity == null) {
      Log.e(TAG, "maybeAttachToCurrentActivity: no activity available")
      return
    }

    // A match-parent RelativeLayout lets positionAdView place the ad against the whole content
    // area using gravity, margins and translation.
    val adViewOverlayParent = RelativeLayout(reactApplicationContext)
    adViewOverlayParent.addView(adView)
    activity.addContentView(
      adViewOverlayParent,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
      )
    )
  }

  /**
   * Creates the ad lazily on first use with its event and revenue listeners, then reuses it for
   * every later call with the same id until it is destroyed.
   */
  private fun retrieveInterstitial(adUnitId: String): CloudXInterstitialAd {
    var interstitial = interstitials[adUnitId]
    if (interstitial == null) {
      interstitial = CloudX.createInterstitial(reactApplicationContext, adUnitId)
      interstitial.setListener(createInterstitialListener(adUnitId))
      interstitial.setRevenueListener(
        createFullscreenRevenueListener(adUnitId, "OnInterstitialAdRevenuePaid")
      )
      interstitials[adUnitId] = interstitial
    }

    return interstitial
  }

  private fun retrieveRewarded(adUnitId: String): CloudXRewardedAd {
    var rewarded = rewardedAds[adUnitId]
    if (rewarded == null) {
      rewarded = CloudX.createRewarded(reactApplicationContext, adUnitId)
      rewarded.setListener(createRewardedListener(adUnitId))
      rewarded.setRevenueListener(
        createFullscreenRevenueListener(adUnitId, "OnRewardedAdRevenuePaid")
      )
      rewardedAds[adUnitId] = rewarded
    }

    return rewarded
  }

  /**
   * One app-open ad per ad unit id. Its listeners are attached only once, when it is created.
   */
  private fun retrieveAppOpen(adUnitId: String): CloudXInterstitialAd {
    var appOpen = appOpenAds[adUnitId]
    if (appOpen == null) {
      appOpen = CloudX.createAppOpen(reactApplicationContext, adUnitId)
      appOpen.setListener(createAppOpenListener(adUnitId))
      appOpen.setRevenueListener(
        createFullscreenRevenueListener(adUnitId, CloudXAdEvents.ON_APPOPEN_AD_REVENUE_PAID)
      )
      appOpenAds[adUnitId] = appOpen
    }

    return appOpen
  }

  // MARK: Ad Views

  private fun retrieveAdView(
    adUnitId: String,
    adFormat: CloudXAdFormat,
    position: String? = null,
    offsetsDp: Pair<Float, Float> = DEFAULT_AD_VIEW_OFFSET_DP
  ): CloudXAdView? {
    // Only looks the view up, unless a position is given. Then a missing view is created as an
    // MREC for MREC and as a banner for any other format, wired to its listeners and stored with
    // that position and offsets.
    var adView = adViews[adUnitId]
    if (adView == null && position != null) {
      adView = if (adFormat == CloudXAdFormat.MREC) {
        CloudX.createMREC(reactApplicationContext, adUnitId)
      } else {
        CloudX.createBanner(reactApplicationContext, adUnitId)
      }
      adView.setListener(createAdViewListener(adUnitId, adFormat))
      adView.setRevenueListener(createAdViewRevenueListener(adUnitId, adFormat))
      // When the view already exists, the position and offsets passed in are not stored; callers
      // such as createAdView store their own values.
      adViews[adUnitId] = adView
      adViewPositions[adUnitId] = position
      adViewOffsetsDp[adUnitId] = offsetsDp
    }

    return adView
  }

  private fun positionAdView(
    adUnitId: String,
    adFormat: CloudXAdFormat
  ) {
    // Needs an attached view. The RelativeLayout parent comes from maybeAttachToCurrentActivity,
    // and the layoutParams cast below depends on it.
    val adView = retrieveAdView(adUnitId, adFormat) ?: return
    val parent = adView.parent as? RelativeLayout
    if (parent == null) {
      Log.e(TAG, "positionAdView: ad view has no parent layout")
      return
    }
    val density = reactApplicationContext.resources.displayMetrics.density

    // The view was added to a RelativeLayout, so its layout params are
    // RelativeLayout.LayoutParams.
    val layoutParams = adView.layoutParams as RelativeLayout.LayoutParams

    // Reset any previous rotation, translation and margins
    adView.rotation = 0f
    // Cleared first so that a layout after a position change does not keep offsets from the
    // previous one.
    adView.translationX = 0f
    adView.translationY = 0f
    layoutParams.setMargins(0, 0, 0, 0)

    // Size according to device
    val isMrec = adFormat == CloudXAdFormat.MREC
    val isTablet = reactApplicationContext.resources.configuration.smallestScreenWidthDp >= 600
    // Sizes are dp times density, truncated. At density 2.0 a phone banner is 640 x 100 px, a
    // tablet banner (smallest width 600 dp or more) is 1456 x 180 px, and an MREC is 600 x 500 px.
    layoutParams.width = ((if (isMrec) 300 else if (isTablet) 728 else 320) * density).toInt()
    layoutParams.height = ((if (isMrec) 250 else if (isTablet) 90 else 50) * density).toInt()
    adView.layoutParams = layoutParams

    // Positioning - default is BOTTOM_CENTER
    val position = (adViewPositions[adUnitId] ?: "BOTTOM_CENTER").uppercase()
    val offsets = adViewOffsetsDp[adUnitId] ?: DEFAULT_AD_VIEW_OFFSET_DP
    // Offsets are converted once here; at density 2.5, an offset of 10 dp becomes 25 px.
    val xMargin = (offsets.first * density).toInt()
    val yMargin = (offsets.second * density).toInt()

    // Gravity goes on the wrapper and moves the ad inside the full-screen layout; unknown names
    // act as BOTTOM_CENTER.
    val gravity = when (position) {
      "TOP_LEFT" -> Gravity.TOP or Gravity.START
      "TOP_CENTER" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
      "TOP_RIGHT" -> Gravity.TOP or Gravity.END
      "CENTER_LEFT" -> Gravity.START or Gravity.CENTER_VERTICAL
      "CENTERED" -> Gravity.CENTER
      "CENTER_RIGHT" -> Gravity.END or Gravity.CENTER_VERTICAL
      "BOTTOM_LEFT" -> Gravity.BOTTOM or Gravity.START
      "BOTTOM_CENTER" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      "BOTTOM_RIGHT" -> Gravity.BOTTOM or Gravity.END
      else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }
    parent.gravity = gravity

    // Padding is reset so that earlier padding on the wrapper cannot shift the ad.
    parent.setPadding(0, 0, 0, 0)

    // Horizontal
    val isLeft = position.endsWith("LEFT")
    val isRight = position.endsWith("RIGHT")
    // For example, TOP_LEFT with offsets (10, 20) dp at density 2 gives marginStart 20 and
    // topMargin 40 px. CENTERED with the same offsets gives translationX 20 and translationY 40 px
    // instead, since gravity leaves no edge to offset from.
    val useTranslationX = !isLeft && !isRight

    // Apply horizontal margins only when anchored to an edge
    layoutParams.marginStart = if (isLeft) xMargin else 0
    // The opposite margin is zeroed, so moving from a LEFT to a RIGHT position does not keep the
    // old margin.
    layoutParams.marginEnd = if (isRight) xMargin else 0

    // Vertical
    val isTop = position.startsWith("TOP")
    val isBottom = position.startsWith("BOTTOM")
    val useTranslationY = !isTop && !isBottom

    // Apply vertical margins only when anchored to an edge
    layoutParams.topMargin = if (isTop) yMargin else 0
    layoutParams.bottomMargin = if (isBottom) yMargin else 0

    adView.layoutParams = layoutParams

    // Offsets on centered axes are applied as translation
    adView.translationX = if (useTranslationX) xMargin.toFloat() else 0f
    adView.translationY = if (useTranslationY) yMargin.toFloat() else 0f
  }

  // endregion

  // region MARK: Orientation

  private var windowManager: WindowManager? = null
  /**
   * The windowManager check makes this setup run once per module; later calls return at once.
   */
  private fun setupOrientationListener() {
    if (windowManager != null) {
      return
    }

    windowManager = reactApplicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Seeding with the current rotation means the first sensor callback does not cause a needless
    // layout.
    lastRotation = windowManager!!.defaultDisplay.rotation
    orientationListener = object : OrientationEventListener(reactApplicationContext) {
      // Sensor callbacks fire on small angle changes. Comparing display rotation, for example 0 to
      // 1 when turning to landscape, limits layout to real rotation changes.
      override fun onOrientationChanged(orientation: Int) {
        // Re-position ad views when the display rotation changes
        val rotation = windowManager?.defaultDisplay?.rotation ?: return
        if (rotation != lastRotation) {
          lastRotation = rotation
          // Only views listed in adViewAdFormats are laid out again.
          adViewAdFormats.forEach { (adUnitId, adFormat) ->
            positionAdView(adUnitId, adFormat)
          }
        }
      }
    }
    orientationListener?.enable()
  }

  /**
   * Kept so that onHostDestroy can disable it and onHostResume enable it again.
   */
  private var orientationListener: OrientationEventListener? = null

  /**
   * Stays -1 until setup reads the real rotation.
   */
  private var lastRotation = -1

  // endregion

  // region MARK: LifecycleEventListener

  init {
    // Registration happens at construction, so lifecycle callbacks reach this module from the
    // start.
    reactApplicationContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() {
    // Re-enables the listener that onHostDestroy disabled; before a successful initialize it is
    // null and nothing happens.
    orientationListener?.enable()
  }

  /**
   * Pausing keeps the orientation listener running; only host destruction disables it.
   */
  override fun onHostPause() = Unit

  override fun onHostDestroy() {
    orientationListener?.disable()

    // A snapshot is iterated because destroyAdView removes entries from adViewAdFormats. Each
    // teardown is posted to the UI queue thread.
    adViewAdFormats.toMap().forEach { (adUnitId, adFormat) ->
      destroyAdView(adUnitId, adFormat)
    }

    // Full-screen ads are destroyed and their maps cleared on the UI queue thread, so later calls
    // create new ads.
    reactApplicationContext.runOnUiQueueThread {
      interstitials.values.forEach { it.destroy() }
      interstitials.clear()

      rewardedAds.values.forEach { it.destroy() }
      rewardedAds.clear()

      appOpenAds.values.forEach { it.destroy() }
      appOpenAds.clear()
    }
  }

  // endregion

  // region MARK: Helpers

  internal fun sendReactNativeEvent(name: String, params: WritableMap) {
    // Emits through the RCTDeviceEventEmitter module, which JS listens to by event name.
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, params)
  }

  /**
   * Exposes event names to JS. Each value must equal the string the matching listener sends, so
   * renaming an event in one place needs the other changed too.
   */
  fun getConstants(): MutableMap<String, Any> {
    return mutableMapOf<String, Any>(
      "ON_BANNER_AD_LOADED_EVENT" to "OnBannerAdLoadedEvent",
      "ON_BANNER_AD_LOAD_FAILED_EVENT" to "OnBannerAdLoadFailedEvent",
      "ON_BANNER_AD_CLICKED_EVENT" to "OnBannerAdClickedEvent",
      "ON_BANNER_AD_EXPANDED_EVENT" to "OnBannerAdExpandedEvent",
      "ON_BANNER_AD_COLLAPSED_EVENT" to "OnBannerAdCollapsedEvent",
      "ON_BANNER_AD_REVENUE_PAID" to "OnBannerAdRevenuePaid",

      "ON_MREC_AD_LOADED_EVENT" to "OnMRecAdLoadedEvent",
      "ON_MREC_AD_LOAD_FAILED_EVENT" to "OnMRecAdLoadFailedEvent",
      "ON_MREC_AD_CLICKED_EVENT" to "OnMRecAdClickedEvent",
      "ON_MREC_AD_EXPANDED_EVENT" to "OnMRecAdExpandedEvent",
      "ON_MREC_AD_COLLAPSED_EVENT" to "OnMRecAdCollapsedEvent",
      "ON_MREC_AD_REVENUE_PAID" to "OnMRecAdRevenuePaid",

      "ON_INTERSTITIAL_LOADED_EVENT" to "OnInterstitialLoadedEvent",
      "ON_INTERSTITIAL_LOAD_FAILED_EVENT" to "OnInterstitialLoadFailedEvent",
      "ON_INTERSTITIAL_CLICKED_EVENT" to "OnInterstitialClickedEvent",
      "ON_INTERSTITIAL_DISPLAYED_EVENT" to "OnInterstitialDisplayedEvent",
      "ON_INTERSTITIAL_DISPLAY_FAILED_EVENT" to "OnInterstitialDisplayFailedEvent",
      "ON_INTERSTITIAL_HIDDEN_EVENT" to "OnInterstitialHiddenEvent",
      "ON_INTERSTITIAL_AD_REVENUE_PAID" to "OnInterstitialAdRevenuePaid",

      "ON_REWARDED_AD_LOADED_EVENT" to "OnRewardedAdLoadedEvent",
      "ON_REWARDED_AD_LOAD_FAILED_EVENT" to "OnRewardedAdLoadFailedEvent",
      "ON_REWARDED_AD_CLICKED_EVENT" to "OnRewardedAdClickedEvent",
      "ON_REWARDED_AD_DISPLAYED_EVENT" to "OnRewardedAdDisplayedEvent",
      "ON_REWARDED_AD_DISPLAY_FAILED_EVENT" to "OnRewardedAdDisplayFailedEvent",
      "ON_REWARDED_AD_HIDDEN_EVENT" to "OnRewardedAdHiddenEvent",
      "ON_REWARDED_AD_RECEIVED_REWARD_EVENT" to "OnRewardedAdReceivedRewardEvent",
      "ON_REWARDED_AD_REVENUE_PAID" to "OnRewardedAdRevenuePaid",

      "ON_APPOPEN_LOADED_EVENT" to CloudXAdEvents.ON_APPOPEN_LOADED_EVENT,
      "ON_APPOPEN_LOAD_FAILED_EVENT" to CloudXAdEvents.ON_APPOPEN_LOAD_FAILED_EVENT,
      "ON_APPOPEN_CLICKED_EVENT" to CloudXAdEvents.ON_APPOPEN_CLICKED_EVENT,
      "ON_APPOPEN_DISPLAYED_EVENT" to CloudXAdEvents.ON_APPOPEN_DISPLAYED_EVENT,
      "ON_APPOPEN_DISPLAY_FAILED_EVENT" to CloudXAdEvents.ON_APPOPEN_DISPLAY_FAILED_EVENT,
      "ON_APPOPEN_HIDDEN_EVENT" to CloudXAdEvents.ON_APPOPEN_HIDDEN_EVENT,
      "ON_APPOPEN_AD_REVENUE_PAID" to CloudXAdEvents.ON_APPOPEN_AD_REVENUE_PAID,

      "ON_NATIVE_AD_CLICKED_EVENT" to CloudXAdEvents.ON_NATIVE_AD_CLICKED_EVENT,
      "ON_NATIVE_AD_CLOSED_EVENT" to CloudXAdEvents.ON_NATIVE_AD_CLOSED_EVENT,
      "ON_NATIVE_AD_EXPIRED_EVENT" to CloudXAdEvents.ON_NATIVE_AD_EXPIRED_EVENT,
      "ON_NATIVE_AD_REVENUE_PAID" to CloudXAdEvents.ON_NATIVE_AD_REVENUE_PAID,
    )
  }

  // Ad supplied by the app in a CLOUDX arbiter bid
  private data class ReactNativeCloudXAd(
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val networkName: String,
    override val networkPlacement: String?,
    override val placement: String?,
    override val revenue: Double,
    override val adValues: Map<String, String>
  ) : CloudXAd

  companion object {
    const val MODULE_NAME = "CloudX"
    /**
     * Labels this module's log lines.
     */
    private const val TAG = "CloudX"
  }

  // endregion
}
