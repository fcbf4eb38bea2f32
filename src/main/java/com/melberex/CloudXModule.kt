/*
 * Exposes the CloudX ad SDK to JavaScript through the spec class NativeCloudXSpec, handing every
 * call unchanged to one CloudXModuleImpl. The impl holds all state: banners and MRECs under their
 * placement id, fullscreen ads under their ad unit id, and preloaded native ads under the id that
 * loadNativeAd resolves. Results return either through the Promise passed in or as events the impl
 * emits, which is why most methods return nothing. The tests show ads created or loaded before
 * initialize failing, so initialize must come first.
 */
package com.melberex

import com.facebook.fbreact.specs.NativeCloudXSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

/**
 * The React Native module "CloudX". Each method of the spec is handed to one CloudXModuleImpl.
 */
@ReactModule(name = NativeCloudXSpec.NAME)
class CloudXModule(reactContext: ReactApplicationContext) : NativeCloudXSpec(reactContext) {

  /**
   * There is one impl per module, so getHolder and every forwarded call read and write the same
   * state.
   */
  private val impl = CloudXModuleImpl(reactContext)

  /** The native ad loaded by loadNativeAd under [nativeAdId], for CloudXNativeAdView. */
  fun getHolder(nativeAdId: String): CloudXNativeAdHolder? = impl.nativeAdHolders[nativeAdId]

  /**
   * The constants name the events JavaScript can subscribe to. The tests expect every String field
   * of CloudXAdEvents except the two view component groups, 38 entries in all.
   */
  override fun getTypedExportedConstants(): Map<String, Any> = impl.getConstants()

  // The user id is set before the SDK initializes, so the first requests carry it.
  override fun initialize(appKey: String, userID: String, promise: Promise) {
    impl.setHashedUserID(userID)
    // Resolves a map with success and message. It rejects with code NOT_INITIALIZED when the app
    // key is blank, and a single space counts as blank.
    impl.initialize(PLUGIN_VERSION, appKey, promise)
  }

  override fun isInitialized(promise: Promise) = impl.isInitialized(promise)

  override fun getVersion(promise: Promise) = impl.getVersion(promise)

  /**
   * Resolves true under a smallest width of 600 dp and false on the default test screen. The same
   * switch makes banners 728 by 90 dp instead of 320 by 50.
   */
  override fun isTablet(promise: Promise) = impl.isTablet(promise)

  /**
   * Names match without regard to case, so DEBUG and verbose both work. An unknown name such as
   * loud sets INFO.
   */
  override fun setMinLogLevel(level: String) = impl.setMinLogLevel(level)

  override fun setHashedUserID(hashedID: String) = impl.setHashedUserID(hashedID)

  override fun setUserKeyValue(key: String, value: String) = impl.setUserKeyValue(key, value)

  override fun setAppKeyValue(key: String, value: String) = impl.setAppKeyValue(key, value)

  override fun clearAllKeyValues() = impl.clearAllKeyValues()

  /**
   * A null reaches the SDK as null, which clears the flag rather than storing false. setDoNotSell
   * below works the same way.
   */
  override fun setHasUserConsent(hasUserConsent: Boolean?) = impl.setHasUserConsent(hasUserConsent)

  override fun setDoNotSell(doNotSell: Boolean?) = impl.setDoNotSell(doNotSell)

  override fun setVisualDebuggingEnabled(enabled: Boolean) = impl.setVisualDebuggingEnabled(enabled)

  /**
   * Resolves the winning entry of data.bids as a map with platform, id, bidId and extras.
   * Malformed entries do not compete, so a CLOUDX bid at 0.6 can beat entries claiming 9. With no
   * bids it still resolves, as CLOUDX with a null bidId.
   */
  override fun arbiter(data: ReadableMap, promise: Promise) = impl.arbiter(data, promise)

  override fun showMediationDebugger(promise: Promise) = impl.showMediationDebugger(promise)

  override fun reportRevenueData(revenueData: ReadableMap, promise: Promise) =
    impl.reportRevenueData(revenueData, promise)

  // React Native's event bookkeeping: events are sent whether or not JS listens.
  override fun addListener(eventName: String) = Unit

  override fun removeListeners(count: Double) = Unit

  // Banner

  override fun createBanner(placementId: String, position: String) = impl.createBanner(placementId, position)

  /**
   * Offsets are in dp, and position names match without regard to case. On an edge an offset
   * becomes a margin; on a centred axis it becomes a translation.
   */
  override fun createBannerWithOffsets(placementId: String, position: String, deltaX: Double, deltaY: Double) =
    impl.createBannerWithOffsets(placementId, position, deltaX, deltaY)

  /**
   * A color string that does not parse is ignored, so the last valid color stays.
   */
  override fun setBannerBackgroundColor(placementId: String, color: String) =
    impl.setBannerBackgroundColor(placementId, color)

  /**
   * A placement set before create goes with the load and returns as placement in the loaded event.
   * Custom data likewise returns as adValues.customData.
   */
  override fun setBannerPlacement(placementId: String, placement: String?) =
    impl.setBannerPlacement(placementId, placement)

  override fun setBannerCustomData(placementId: String, customData: String?) =
    impl.setBannerCustomData(placementId, customData)

  override fun setBannerExtraParameters(placementId: String, extraParams: ReadableMap) =
    impl.setBannerExtraParameters(placementId, extraParams)

  override fun updateBannerPosition(placementId: String, position: String) =
    impl.updateBannerPosition(placementId, position)

  override fun updateBannerOffsets(placementId: String, deltaX: Double, deltaY: Double) =
    impl.updateBannerOffsets(placementId, deltaX, deltaY)

  override fun startBannerAutoRefresh(placementId: String) = impl.startBannerAutoRefresh(placementId)

  override fun stopBannerAutoRefresh(placementId: String) = impl.stopBannerAutoRefresh(placementId)

  /**
   * Places the view in a RelativeLayout wrapper and turns auto refresh on. A show sent before
   * create is replayed once the view exists.
   */
  override fun showBanner(placementId: String) = impl.showBanner(placementId)

  override fun hideBanner(placementId: String) = impl.hideBanner(placementId)

  override fun destroyBanner(placementId: String) = impl.destroyBanner(placementId)

  // MREC

  override fun createMREC(placementId: String, position: String) = impl.createMREC(placementId, position)

  override fun createMRECWithOffsets(placementId: String, position: String, deltaX: Double, deltaY: Double) =
    impl.createMRECWithOffsets(placementId, position, deltaX, deltaY)

  override fun setMRECBackgroundColor(placementId: String, color: String) =
    impl.setMRECBackgroundColor(placementId, color)

  override fun setMRECPlacement(placementId: String, placement: String?) =
    impl.setMRECPlacement(placementId, placement)

  override fun setMRECCustomData(placementId: String, customData: String?) =
    impl.setMRECCustomData(placementId, customData)

  override fun setMRECExtraParameters(placementId: String, extraParams: ReadableMap) =
    impl.setMRECExtraParameters(placementId, extraParams)

  override fun updateMRECPosition(placementId: String, position: String) =
    impl.updateMRECPosition(placementId, position)

  override fun updateMRECOffsets(placementId: String, deltaX: Double, deltaY: Double) =
    impl.updateMRECOffsets(placementId, deltaX, deltaY)

  override fun startMRECAutoRefresh(placementId: String) = impl.startMRECAutoRefresh(placementId)

  override fun stopMRECAutoRefresh(placementId: String) = impl.stopMRECAutoRefresh(placementId)

  override fun showMREC(placementId: String) = impl.showMREC(placementId)

  override fun hideMREC(placementId: String) = impl.hideMREC(placementId)

  override fun destroyMREC(placementId: String) = impl.destroyMREC(placementId)

  // Interstitial

  override fun loadInterstitial(adUnitID: String) = impl.loadInterstitial(adUnitID)

  override fun isInterstitialReady(adUnitID: String, promise: Promise) = impl.isInterstitialReady(adUnitID, promise)

  /**
   * placementName and customData reach the displayed event as placement and adValues.customData. A
   * second show without a new load fails with code 400.
   */
  override fun showInterstitial(adUnitID: String, placementName: String?, customData: String?) =
    impl.showInterstitial(adUnitID, placementName, customData)

  override fun destroyInterstitial(adUnitID: String) = impl.destroyInterstitial(adUnitID)

  /**
   * Values become strings in adValues, so 1.0 appears as "1.0".
   */
  override fun setInterstitialExtraParameters(adUnitID: String, extraParams: ReadableMap) =
    impl.setInterstitialExtraParameters(adUnitID, extraParams)

  // Rewarded

  override fun loadRewarded(adUnitID: String) = impl.loadRewarded(adUnitID)

  override fun isRewardedReady(adUnitID: String, promise: Promise) = impl.isRewardedReady(adUnitID, promise)

  override fun showRewarded(adUnitID: String, placementName: String?, customData: String?) =
    impl.showRewarded(adUnitID, placementName, customData)

  override fun destroyRewarded(adUnitID: String) = impl.destroyRewarded(adUnitID)

  override fun setRewardedExtraParameters(adUnitID: String, extraParams: ReadableMap) =
    impl.setRewardedExtraParameters(adUnitID, extraParams)

  // App open

  override fun loadAppOpen(adUnitID: String) = impl.loadAppOpen(adUnitID)

  override fun isAppOpenReady(adUnitID: String, promise: Promise) = impl.isAppOpenReady(adUnitID, promise)

  override fun showAppOpen(adUnitID: String, placementName: String?, customData: String?) =
    impl.showAppOpen(adUnitID, placementName, customData)

  override fun destroyAppOpen(adUnitID: String) = impl.destroyAppOpen(adUnitID)

  override fun setAppOpenExtraParameters(adUnitID: String, extraParams: ReadableMap) =
    impl.setAppOpenExtraParameters(adUnitID, extraParams)

  // Native

  override fun loadNativeAd(adUnitID: String, data: ReadableMap, promise: Promise) =
    impl.loadNativeAd(adUnitID, data, promise)

  /**
   * Takes the nativeAdId that loadNativeAd resolved, not an ad unit id. The holder is destroyed,
   * getHolder then returns null, and a view showing the ad receives onAdBindingClearedEvent.
   */
  override fun destroyNativeAd(adUnitID: String) = impl.destroyNativeAd(adUnitID)

  companion object {
    /** The version of this React Native plugin, reported to the SDK at initialize. */
    const val PLUGIN_VERSION = "1.0.0"
  }
}
