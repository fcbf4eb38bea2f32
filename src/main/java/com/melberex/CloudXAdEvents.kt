/*
 * Holds the fixed string names for ad events, grouped by ad format: ad view, interstitial,
 * rewarded, app open, banner, MREC, native ad and native ad view. Any code that matches events by
 * these strings has to match them exactly, case included. The ad view and native ad view names
 * start with lowercase "on", while every other group starts with "On".
 */
package com.melberex

object CloudXAdEvents {
    // Ad View Events
    const val ON_AD_VIEW_LOADED_EVENT = "onAdLoadedEvent"

    const val ON_AD_VIEW_LOAD_FAILED_EVENT = "onAdLoadFailedEvent"
    const val ON_AD_VIEW_CLICKED_EVENT = "onAdClickedEvent"
    /**
     * Ad view names end in "Event", but the revenue names in the later groups end in "RevenuePaid"
     * with no "Event" suffix.
     */
    const val ON_AD_VIEW_REVENUE_PAID_EVENT = "onAdRevenuePaidEvent"

    // Interstitial Events
    const val ON_INTERSTITIAL_LOADED_EVENT = "OnInterstitialLoadedEvent"

    const val ON_INTERSTITIAL_LOAD_FAILED_EVENT = "OnInterstitialLoadFailedEvent"
    const val ON_INTERSTITIAL_DISPLAYED_EVENT = "OnInterstitialDisplayedEvent"
    const val ON_INTERSTITIAL_DISPLAY_FAILED_EVENT = "OnInterstitialDisplayFailedEvent"
    const val ON_INTERSTITIAL_CLICKED_EVENT = "OnInterstitialClickedEvent"
    const val ON_INTERSTITIAL_HIDDEN_EVENT = "OnInterstitialHiddenEvent"
    const val ON_INTERSTITIAL_AD_REVENUE_PAID = "OnInterstitialAdRevenuePaid"

    // Rewarded Ad Events
    const val ON_REWARDED_AD_LOADED_EVENT = "OnRewardedAdLoadedEvent"

    const val ON_REWARDED_AD_LOAD_FAILED_EVENT = "OnRewardedAdLoadFailedEvent"
    const val ON_REWARDED_AD_DISPLAYED_EVENT = "OnRewardedAdDisplayedEvent"
    const val ON_REWARDED_AD_DISPLAY_FAILED_EVENT = "OnRewardedAdDisplayFailedEvent"
    const val ON_REWARDED_AD_CLICKED_EVENT = "OnRewardedAdClickedEvent"
    const val ON_REWARDED_AD_HIDDEN_EVENT = "OnRewardedAdHiddenEvent"
    /**
     * The reward name appears only in the rewarded group.
     */
    const val ON_REWARDED_AD_RECEIVED_REWARD_EVENT = "OnRewardedAdReceivedRewardEvent"
    const val ON_REWARDED_AD_REVENUE_PAID = "OnRewardedAdRevenuePaid"

    // App Open Ad Events
    const val ON_APPOPEN_LOADED_EVENT = "OnAppOpenLoadedEvent"

    const val ON_APPOPEN_LOAD_FAILED_EVENT = "OnAppOpenLoadFailedEvent"
    const val ON_APPOPEN_DISPLAYED_EVENT = "OnAppOpenDisplayedEvent"
    const val ON_APPOPEN_DISPLAY_FAILED_EVENT = "OnAppOpenDisplayFailedEvent"
    const val ON_APPOPEN_CLICKED_EVENT = "OnAppOpenClickedEvent"
    const val ON_APPOPEN_HIDDEN_EVENT = "OnAppOpenHiddenEvent"
    const val ON_APPOPEN_AD_REVENUE_PAID = "OnAppOpenAdRevenuePaid"

    const val ON_BANNER_AD_LOADED_EVENT = "OnBannerAdLoadedEvent"

    const val ON_BANNER_AD_LOAD_FAILED_EVENT = "OnBannerAdLoadFailedEvent"
    /**
     * Banner and MREC use expanded and collapsed names where the full-screen formats use displayed
     * and hidden names.
     */
    const val ON_BANNER_AD_EXPANDED_EVENT = "OnBannerAdExpandedEvent"
    const val ON_BANNER_AD_COLLAPSED_EVENT = "OnBannerAdCollapsedEvent"
    const val ON_BANNER_AD_CLICKED_EVENT = "OnBannerAdClickedEvent"
    const val ON_BANNER_AD_REVENUE_PAID = "OnBannerAdRevenuePaid"

    const val ON_MREC_AD_LOADED_EVENT = "OnMRecAdLoadedEvent"

    /**
     * The MREC strings spell the format as "MRec", not in the constant's uppercase form.
     */
    const val ON_MREC_AD_LOAD_FAILED_EVENT = "OnMRecAdLoadFailedEvent"
    const val ON_MREC_AD_EXPANDED_EVENT = "OnMRecAdExpandedEvent"
    const val ON_MREC_AD_COLLAPSED_EVENT = "OnMRecAdCollapsedEvent"
    const val ON_MREC_AD_CLICKED_EVENT = "OnMRecAdClickedEvent"
    const val ON_MREC_AD_REVENUE_PAID = "OnMRecAdRevenuePaid"

    // Native Ad Events
    const val ON_NATIVE_AD_CLICKED_EVENT = "OnNativeAdClickedEvent"

    /**
     * This group has no loaded or load-failed name of its own.
     */
    const val ON_NATIVE_AD_CLOSED_EVENT = "OnNativeAdClosedEvent"
    const val ON_NATIVE_AD_EXPIRED_EVENT = "OnNativeAdExpiredEvent"
    const val ON_NATIVE_AD_REVENUE_PAID = "OnNativeAdRevenuePaid"

    // Native Ad View Events
    const val ON_NATIVE_AD_VIEW_LOADED_EVENT = "onAdLoadedEvent"

    /**
     * The native ad view strings for loaded, load failed, clicked and revenue paid are the same
     * strings as the ad view ones, so both groups share those four names.
     */
    const val ON_NATIVE_AD_VIEW_LOAD_FAILED_EVENT = "onAdLoadFailedEvent"
    const val ON_NATIVE_AD_VIEW_DISPLAYED_EVENT = "onAdDisplayedEvent"
    const val ON_NATIVE_AD_VIEW_DISPLAY_FAILED_EVENT = "onAdDisplayFailedEvent"
    const val ON_NATIVE_AD_VIEW_CLICKED_EVENT = "onAdClickedEvent"
    const val ON_NATIVE_AD_VIEW_REVENUE_PAID_EVENT = "onAdRevenuePaidEvent"
    /**
     * Closed and expired here drop the "Native" word and use lowercase "on", so they are different
     * strings from the native ad group's closed and expired names.
     */
    const val ON_NATIVE_AD_VIEW_CLOSED_EVENT = "onAdClosedEvent"
    const val ON_NATIVE_AD_VIEW_EXPIRED_EVENT = "onAdExpiredEvent"
    /**
     * A binding-cleared name appears only in this group.
     */
    const val ON_NATIVE_AD_VIEW_BINDING_CLEARED_EVENT = "onAdBindingClearedEvent"
}
