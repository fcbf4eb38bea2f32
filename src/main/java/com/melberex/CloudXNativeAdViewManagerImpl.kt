/*
 * Holds the logic behind the view manager as a singleton, so the manager class only forwards to
 * it. Props become plain assignments to view fields, and the two extra-parameter arrays are
 * converted to maps first. Commands call the view's command methods, child operations use its
 * React-child methods, and dropping a view calls its teardown. It also builds the table of direct
 * events that JavaScript can subscribe to.
 */
package com.melberex

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext

object CloudXNativeAdViewManagerImpl {
  const val NAME: String = "CloudXNativeAdView"

  fun createViewInstance(reactContext: ThemedReactContext): CloudXNativeAdView =
    CloudXNativeAdView(reactContext)

  /**
   * A new map is built on every call. Each key maps to a registration of the same name, for
   * example onAdClickedEvent maps to registrationName onAdClickedEvent, so the JavaScript prop
   * with that name receives the event.
   */
  fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "onAdLoadedEvent" to eventRegistration("onAdLoadedEvent"),
      "onAdLoadFailedEvent" to eventRegistration("onAdLoadFailedEvent"),
      "onAdDisplayedEvent" to eventRegistration("onAdDisplayedEvent"),
      "onAdDisplayFailedEvent" to eventRegistration("onAdDisplayFailedEvent"),
      "onAdBindingClearedEvent" to eventRegistration("onAdBindingClearedEvent"),
      "onAdClickedEvent" to eventRegistration("onAdClickedEvent"),
      "onAdExpiredEvent" to eventRegistration("onAdExpiredEvent"),
      "onAdClosedEvent" to eventRegistration("onAdClosedEvent"),
      "onAdRevenuePaidEvent" to eventRegistration("onAdRevenuePaidEvent")
    )

  /**
   * MapBuilder.of gives a one-entry map whose only key is registrationName.
   */
  private fun eventRegistration(name: String): MutableMap<String, String> =
    MapBuilder.of("registrationName", name)

//region Props

fun setNativeAdId(view: CloudXNativeAdView, nativeAdId: String?) {
        // Setters only assign to the view; nothing here loads or renders, which is left to the
        // commands below.
        view.nativeAdId = nativeAdId }
        fun setAdUnitId(view: CloudXNativeAdView, adUnitId: String?) {
        view.adUnitId = adUnitId }
        fun setTemplateName(view: CloudXNativeAdView, templateName: String?) {
        view.templateName = templateName }
        fun setPlacement(view: CloudXNativeAdView, placement: String?) {
        view.placement = placement }
        fun setCustomData(view: CloudXNativeAdView, customData: String?) {
        view.customData = customData }
        fun setExtraParameters(view: CloudXNativeAdView, extraParameters: ReadableArray?) {
        // The prop arrives as a ReadableArray of entries, and the view stores the map that
        // CloudXExtraParameters builds from it, not the array itself.
        view.extraParameters = CloudXExtraParameters.entryArrayToMap(extraParameters) }
        fun setLocalExtraParameters(view: CloudXNativeAdView, localExtraParameters: ReadableArray?) {
        view.localExtraParameters = CloudXExtraParameters.entryArrayToMap(localExtraParameters) }
        fun setDisableVideoFullScreen(view: CloudXNativeAdView, disabled: Boolean) {
        view.disableVideoFullScreen = disabled }
        fun setStartVideoUnmuted(view: CloudXNativeAdView, startUnmuted: Boolean) {
        view.startVideoUnmuted = startUnmuted }
        fun setHideVideoMediaControls(view: CloudXNativeAdView, hidden: Boolean) {
        view.hideVideoMediaControls = hidden }
        fun setManualRender(view: CloudXNativeAdView, manual: Boolean) {
        view.manualRender = manual }
        //endregion

        //region Children

        fun getChildCount(view: CloudXNativeAdView): Int =
        view.reactChildCount()

        /**
         * The index is passed through unchecked, so how an out-of-range value is handled is up to
         * reactChildAt.
         */
        fun getChildAt(view: CloudXNativeAdView, index: Int): View? =
        view.reactChildAt(index)

        fun addView(view: CloudXNativeAdView, child: View, index: Int) =
        view.addReactChild(child, index)

        fun removeViewAt(view: CloudXNativeAdView, index: Int) =
        view.removeReactChildAt(index)

        fun removeAllViews(view: CloudXNativeAdView) =
        view.removeAllReactChildren()

        //endregion

  fun loadAd(view: CloudXNativeAdView) {
    // Each command maps one-to-one onto a view command method, with no checks of its own.
    view.commandLoadAd()
  }

  fun destroyAd(view: CloudXNativeAdView) {
    view.commandDestroyAd()
  }

  fun updateAssetView(view: CloudXNativeAdView, assetViewTag: Int, assetName: String) {
    view.commandUpdateAssetView(assetViewTag, assetName)
  }

  fun renderNativeAd(view: CloudXNativeAdView) {
    view.commandRenderNativeAd()
  }

  /**
   * Reached from the manager's onDropViewInstance, before the base class drop handling runs.
   */
  fun onDropViewInstance(view: CloudXNativeAdView) {
    view.teardown()
  }
}
