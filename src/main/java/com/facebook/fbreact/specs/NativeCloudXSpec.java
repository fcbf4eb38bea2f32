/*
 * Declares the Java side of a React Native module named CloudX. Subclasses supply the constant map
 * and the body of every method marked @ReactMethod, while this class fixes the module name and
 * checks the constants. getConstants wraps getTypedExportedConstants. Only in debug or internal
 * builds, it makes sure the exported keys match the event-name list exactly, and throws otherwise.
 * The abstract methods cover SDK setup, privacy flags, key values and logging. They also load,
 * show and destroy banner, MREC, interstitial, rewarded, app-open and native ads. Methods that
 * take a Promise report their result through it rather than through a return value.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends ReactContextBaseJavaModule, which keeps the application context passed to the
 * constructor, and implements the TurboModule marker interface.
 */
public abstract class NativeCloudXSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName reports this name, so it is the key JavaScript uses to find the module.
   */
  public static final String NAME = "CloudX";

  public NativeCloudXSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Supplies the map that getConstants returns. In debug and internal builds its keys must equal
   * the event-name set below, or getConstants throws.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * Final, so subclasses cannot skip the check and customize only getTypedExportedConstants. If
   * that method returns null, release builds pass the null through, while debug builds fail with a
   * NullPointerException at keySet.
   */
  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // Release builds that are not internal return the map unchecked, so none of the set work below
    // runs in production.
    if (!ReactBuildConfig.DEBUG && !ReactBuildConfig.IS_INTERNAL_BUILD) {
      return constants;
    }
    // Every key the map must contain: the event names for app-open, banner, interstitial, MREC,
    // native and rewarded ads. The set is local and is emptied of found keys further down, so each
    // call starts from the full list.
    final Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList(
      "ON_APPOPEN_AD_REVENUE_PAID",
      "ON_APPOPEN_CLICKED_EVENT",
      "ON_APPOPEN_DISPLAYED_EVENT",
      "ON_APPOPEN_DISPLAY_FAILED_EVENT",
      "ON_APPOPEN_HIDDEN_EVENT",
      "ON_APPOPEN_LOADED_EVENT",
      "ON_APPOPEN_LOAD_FAILED_EVENT",
      "ON_BANNER_AD_CLICKED_EVENT",
      "ON_BANNER_AD_COLLAPSED_EVENT",
      "ON_BANNER_AD_EXPANDED_EVENT",
      "ON_BANNER_AD_LOADED_EVENT",
      "ON_BANNER_AD_LOAD_FAILED_EVENT",
      "ON_BANNER_AD_REVENUE_PAID",
      "ON_INTERSTITIAL_AD_REVENUE_PAID",
      "ON_INTERSTITIAL_CLICKED_EVENT",
      "ON_INTERSTITIAL_DISPLAYED_EVENT",
      "ON_INTERSTITIAL_DISPLAY_FAILED_EVENT",
      "ON_INTERSTITIAL_HIDDEN_EVENT",
      "ON_INTERSTITIAL_LOADED_EVENT",
      "ON_INTERSTITIAL_LOAD_FAILED_EVENT",
      "ON_MREC_AD_CLICKED_EVENT",
      "ON_MREC_AD_COLLAPSED_EVENT",
      "ON_MREC_AD_EXPANDED_EVENT",
      "ON_MREC_AD_LOADED_EVENT",
      "ON_MREC_AD_LOAD_FAILED_EVENT",
      "ON_MREC_AD_REVENUE_PAID",
      "ON_NATIVE_AD_CLICKED_EVENT",
      "ON_NATIVE_AD_CLOSED_EVENT",
      "ON_NATIVE_AD_EXPIRED_EVENT",
      "ON_NATIVE_AD_REVENUE_PAID",
      "ON_REWARDED_AD_CLICKED_EVENT",
      "ON_REWARDED_AD_DISPLAYED_EVENT",
      "ON_REWARDED_AD_DISPLAY_FAILED_EVENT",
      "ON_REWARDED_AD_HIDDEN_EVENT",
      "ON_REWARDED_AD_LOADED_EVENT",
      "ON_REWARDED_AD_LOAD_FAILED_EVENT",
      "ON_REWARDED_AD_RECEIVED_REWARD_EVENT",
      "ON_REWARDED_AD_REVENUE_PAID"));
    // Empty, so every declared name is obligatory and the removeAll on this set below changes
    // nothing.
    final Set<String> optionalFlowConstants = new HashSet<>();
    // A copy of the exported keys, so the removals below leave the subclass's map untouched.
    // Example: exported keys {ON_BANNER_AD_LOADED_EVENT, FOO} leave {FOO}, and the first exception
    // names FOO.
    final Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
    // Remove optional constants and constants declared in the Flow type def from the set of
    // exported constants (so that we're left with the ones not declared in the Flow type def).
    undeclaredConstants.removeAll(obligatoryFlowConstants);
    undeclaredConstants.removeAll(optionalFlowConstants);
    if (!undeclaredConstants.isEmpty()) {
      // Constants exported by the native module but not declared in the Flow type def are
      // strictly forbidden.
      throw new IllegalStateException(String.format(
        "Native Module Flow doesn't declare constants: %s",
          undeclaredConstants));
    }
    // Remove remaining constants declared in the Flow type def from the set of constants declared
    // in the type def (so that we're left with the ones that were declared in the type def but not
    // exported by the native module).
    obligatoryFlowConstants.removeAll(constants.keySet());
    // Obligatory constants declared in the type def but not exported by the native module are
    // not allowed.
    if (!obligatoryFlowConstants.isEmpty()) {
      // Example: a map that lacks only ON_MREC_AD_LOADED_EVENT leaves that one name in the set,
      // and this message reports it.
      throw new IllegalStateException(String.format(
        "Native Module doesn't fill in constants: %s",
          obligatoryFlowConstants));
    }
    // Reached only when the exported keys and the declared list match exactly.
    return constants;
  }

  /**
   * Takes a boxed Boolean so JavaScript may pass null as well as true or false; setHasUserConsent
   * works the same way.
   */
  @ReactMethod
  public abstract void setDoNotSell(@Nullable Boolean doNotSell);

  @ReactMethod
  public abstract void setHasUserConsent(@Nullable Boolean hasUserConsent);

  /**
   * Like every method here with a Promise parameter, the implementation settles the promise
   * instead of returning a value.
   */
  @ReactMethod
  public abstract void arbiter(ReadableMap data, Promise promise);

  @ReactMethod
  public abstract void stopBannerAutoRefresh(String placementId);

  @ReactMethod
  public abstract void hideBanner(String placementId);

  @ReactMethod
  public abstract void showBanner(String placementId);

  @ReactMethod
  public abstract void startBannerAutoRefresh(String placementId);

  @ReactMethod
  public abstract void updateBannerPosition(String placementId, String position);

  @ReactMethod
  public abstract void setVisualDebuggingEnabled(boolean enabled);

  @ReactMethod
  public abstract void isTablet(Promise promise);

  @ReactMethod
  public abstract void destroyNativeAd(String adUnitID);

  @ReactMethod
  public abstract void loadNativeAd(String adUnitID, ReadableMap data, Promise promise);

  /**
   * The count is a double because JavaScript numbers reach Java bridge methods as doubles.
   * addListener and removeListeners are the pair that JavaScript event emitters call on a native
   * module as subscriptions are added or removed.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void setMinLogLevel(String level);

  @ReactMethod
  public abstract void clearAllKeyValues();

  @ReactMethod
  public abstract void setHashedUserID(String hashedID);

  @ReactMethod
  public abstract void setUserKeyValue(String key, String value);

  @ReactMethod
  public abstract void setAppKeyValue(String key, String value);

  @ReactMethod
  public abstract void showMediationDebugger(Promise promise);

  @ReactMethod
  public abstract void initialize(String appKey, String userID, Promise promise);

  @ReactMethod
  public abstract void isInitialized(Promise promise);

  @ReactMethod
  public abstract void getVersion(Promise promise);

  /**
   * Offsets are doubles, the Java type of JavaScript numbers on the bridge; createBanner below
   * takes only the placement id and position.
   */
  @ReactMethod
  public abstract void createBannerWithOffsets(String placementId, String position, double deltaX, double deltaY);

  @ReactMethod
  public abstract void createBanner(String placementId, String position);

  @ReactMethod
  public abstract void setBannerBackgroundColor(String placementId, String color);

  @ReactMethod
  public abstract void setBannerExtraParameters(String placementId, ReadableMap extraParams);

  @ReactMethod
  public abstract void setBannerCustomData(String placementId, @Nullable String customData);

  @ReactMethod
  public abstract void setBannerPlacement(String placementId, @Nullable String placement);

  @ReactMethod
  public abstract void destroyBanner(String placementId);

  @ReactMethod
  public abstract void updateBannerOffsets(String placementId, double deltaX, double deltaY);

  @ReactMethod
  public abstract void loadRewarded(String adUnitID);

  @ReactMethod
  public abstract void isRewardedReady(String adUnitID, Promise promise);

  /**
   * placementName and customData may be null. showInterstitial and showAppOpen take the same three
   * arguments.
   */
  @ReactMethod
  public abstract void showRewarded(String adUnitID, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void destroyRewarded(String adUnitID);

  @ReactMethod
  public abstract void setRewardedExtraParameters(String adUnitID, ReadableMap extraParams);

  @ReactMethod
  public abstract void loadInterstitial(String adUnitID);

  @ReactMethod
  public abstract void isInterstitialReady(String adUnitID, Promise promise);

  @ReactMethod
  public abstract void showInterstitial(String adUnitID, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void destroyInterstitial(String adUnitID);

  @ReactMethod
  public abstract void setInterstitialExtraParameters(String adUnitID, ReadableMap extraParams);

  @ReactMethod
  public abstract void loadAppOpen(String adUnitID);

  @ReactMethod
  public abstract void isAppOpenReady(String adUnitID, Promise promise);

  @ReactMethod
  public abstract void showAppOpen(String adUnitID, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void destroyAppOpen(String adUnitID);

  @ReactMethod
  public abstract void setAppOpenExtraParameters(String adUnitID, ReadableMap extraParams);

  @ReactMethod
  public abstract void createMRECWithOffsets(String placementId, String position, double deltaX, double deltaY);

  @ReactMethod
  public abstract void createMREC(String placementId, String position);

  @ReactMethod
  public abstract void setMRECBackgroundColor(String placementId, String color);

  @ReactMethod
  public abstract void setMRECExtraParameters(String placementId, ReadableMap extraParams);

  @ReactMethod
  public abstract void setMRECCustomData(String placementId, @Nullable String customData);

  @ReactMethod
  public abstract void setMRECPlacement(String placementId, @Nullable String placement);

  @ReactMethod
  public abstract void destroyMREC(String placementId);

  @ReactMethod
  public abstract void startMRECAutoRefresh(String placementId);

  @ReactMethod
  public abstract void stopMRECAutoRefresh(String placementId);

  @ReactMethod
  public abstract void updateMRECPosition(String placementId, String position);

  @ReactMethod
  public abstract void showMREC(String placementId);

  @ReactMethod
  public abstract void updateMRECOffsets(String placementId, double deltaX, double deltaY);

  @ReactMethod
  public abstract void hideMREC(String placementId);

  /**
   * Takes a map from JavaScript and answers through the promise.
   */
  @ReactMethod
  public abstract void reportRevenueData(ReadableMap revenueData, Promise promise);
}
