package com.melberex

import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ReactViewGroup

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView as SdkNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.toCloudXError

import org.json.JSONObject

/**
 * Self-managing native ad [View]. Loads an ad into a template layout (or binds a preloaded ad
 * identified by `nativeAdId`) and reports its lifecycle as events.
 *
 * It creates its [CloudXNativeAdLoader] once an `adUnitId` is set and releases it on teardown.
 * Load options are applied when the loader is created and forwarded on later updates.
 */
class CloudXNativeAdView(private val reactContext: ThemedReactContext) :
  ReactViewGroup(reactContext), CloudXNativeAdListener, CloudXAdRevenueListener {

  // When true, the ad is loaded without a template and rendered through the asset-view commands.
  var manualRender: Boolean = false

  var adUnitId: String? = null
    set(value) {
      // An equal value returns early, so re-sending the same prop keeps the current loader and its
      // ad.
      if (field == value) return
      field = value
      // A loader belongs to one ad unit, so drop it; the next load happens now (attached)
      // or on the next attach.
      if (attachedLoader != null) {
        // The new unit's loader is created lazily by currentLoader(). With no loader yet there is
        // nothing to release.
        releaseLoaderState()
      }
      if (isAttachedToWindow && nativeAdId == null) {
        // Runs on a later pass of the message loop and loads only if the ad unit is still the
        // same, the view is still attached and no preloaded ad was bound in the meantime.
        post { if (this.adUnitId == value && isAttachedToWindow && nativeAdId == null) loadIfPossible() }
      }
    }
  var placement: String? = null
    set(value) { field = value; currentLoader()?.setPlacement(value) }
  var customData: String? = null
    set(value) { field = value; currentLoader()?.setCustomData(value) }
  var disableVideoFullScreen: Boolean = false
    set(value) { field = value; currentLoader()?.setVideoFullScreenDisabled(value) }
  var hideVideoMediaControls: Boolean = false
    set(value) { field = value; currentLoader()?.setVideoMediaControlsHidden(value) }
  var startVideoUnmuted: Boolean = false
    set(value) { field = value; currentLoader()?.setStartVideoUnmuted(value) }
  var templateName: String? = null
  var nativeAdId: String? = null
    set(value) { if (field != value) {
      field = value
      // A preloaded ad belongs to the module's holder, so this view does not own a loader then.
      boundHolder?.unbindView(this)
      boundHolder = null
      // A view owns a loader only while no preloaded ad id is set.
      ownsLoader = value == null
      if (value != null) {
        boundHolder = resolveHolder(value)
      }
      if (isAttachedToWindow) {
        if (value != null) {
          bindPreloadedAd()
        } else {
          loadIfPossible()
        }
      }
    } }
  var localExtraParameters: Map<String, Any?> = emptyMap()
    set(value) { field = value; applyExtraParametersIfReady() }
  var extraParameters: Map<String, Any?> = emptyMap()
    set(value) { field = value; applyExtraParametersIfReady() }

  private var attachedLoader: CloudXNativeAdLoader? = null
  private var appliedExtraParameterKeys: Set<String> = emptySet()
  private var appliedLocalExtraParameterKeys: Set<String> = emptySet()
  /**
   * True unless nativeAdId is set.
   */
  private var ownsLoader: Boolean = true
  private var boundHolder: CloudXNativeAdHolder? = null

  // The SDK native ad view attached to this view, tracked so it can be removed and laid out
  // to the wrapper's bounds.
  private var hostedAdView: SdkNativeAdView? = null
  // The loaded ad awaiting commandRenderNativeAd in manual-render mode.
  private var pendingManualAd: CloudXAd? = null
  // The ad of the current load or bind cycle.
  private var loadedCycleAd: CloudXAd? = null
  // Set while a load is in flight so loadIfPossible does not start a second one.
  private var loadRequested = false
  /**
   * True once the preloaded ad was shown, or handed to manual render, in this view.
   */
  private var preloadedAdPresented = false

  // Asset views registered for the manual render, cleared between ads.
  private val clickableViews: MutableList<View> = mutableListOf()
  /**
   * Maps an asset role name to its view, so a role re-registered with a new view can be replaced.
   */
  private val assetViewsByRole: MutableMap<String, View> = mutableMapOf()
  /**
   * SDK media and options views moved into asset containers. They are detached on clear and
   * release.
   */
  private val insertedSdkViews: MutableList<View> = mutableListOf()
  // React children are tracked apart from the SDK views this view hosts.
  private val reactChildren: MutableList<View> = mutableListOf()

  fun reactChildCount(): Int = reactChildren.size

  fun reactChildAt(index: Int): View? = reactChildren.getOrNull(index)

  fun addReactChild(child: View, index: Int) {
    // Out-of-range indexes are clamped. For example, index 5 with 2 children inserts at 2. The
    // same index is used for the underlying ViewGroup.
    val safeIndex = index.coerceIn(0, reactChildren.size)
    reactChildren.add(safeIndex, child)
    super.addView(child, safeIndex)
  }

  fun removeReactChildAt(index: Int) {
    // An index outside the tracked children is ignored.
    if (index in reactChildren.indices) {
      super.removeView(reactChildren.removeAt(index))
    }
  }

  fun removeAllReactChildren() {
    for (view in reactChildren) super.removeView(view)
    reactChildren.clear()
  }

  // Returns the loader, creating and configuring it once an ad unit is known.
  private fun currentLoader(): CloudXNativeAdLoader? {
    attachedLoader?.let { return it }
    val adUnitId = this.adUnitId ?: return null
    val loader = CloudX.createNativeAdLoader(reactContext, adUnitId)
    attachedLoader = loader
    loader.setNativeAdListener(this)
    loader.setRevenueListener(this)
    loader.applyLoadOptions(placement, customData, disableVideoFullScreen, startVideoUnmuted, hideVideoMediaControls)
    // A new loader has no extra parameters, so nothing is left to clear. Both maps are then
    // applied in full.
    appliedExtraParameterKeys = emptySet()
    appliedLocalExtraParameterKeys = emptySet()
    applyExtraParametersIfReady()
    return loader
  }

  /**
   * Pick the template layout. A missing or unknown `templateName` falls back to the medium template.
   */
  private fun buildBinder(): CloudXNativeAdViewBinder {
    val layoutRes = when (templateName) {
      "small_template" -> R.layout.cloudx_rn_native_small_template
      "media_banner_template" -> R.layout.cloudx_rn_native_media_banner_template
      "vertical_media_template" -> R.layout.cloudx_rn_native_vertical_media_template
      else -> R.layout.cloudx_rn_native_medium_template // default + "medium_template"
    }
    return CloudXNativeAdViewBinder.Builder(layoutRes)
      .setTitleTextViewId(R.id.cloudx_rn_native_title)
      .setBodyTextViewId(R.id.cloudx_rn_native_body)
      .setCallToActionButtonId(R.id.cloudx_rn_native_cta)
      .setIconImageViewId(R.id.cloudx_rn_native_icon)
      // Explicit media container so the SDK binds ad media into ours at load.
      .setMediaContentViewGroupId(R.id.cloudx_rn_native_media)
      .setOptionsContentViewGroupId(R.id.cloudx_rn_native_options)
      .setAdvertiserTextViewId(R.id.cloudx_rn_native_advertiser)
      .setStarRatingContentViewGroupId(R.id.cloudx_rn_native_rating)
      .build()
  }

  private fun createAndAttachTemplateView(): SdkNativeAdView {
    val adView = SdkNativeAdView(context, buildBinder())
    attachAdView(adView)
    return adView
  }

  // Loads only when this view owns its loader, no preloaded ad is bound and no load is in flight.
  // In manual-render mode no template view is created; the ad is rendered by commandRenderNativeAd.
  private fun loadIfPossible() {
    if (!ownsLoader) return
    if (nativeAdId != null) return
    if (loadRequested) return
    val loader = currentLoader() ?: return
    // Set before loadAd so any call made during the load is refused.
    loadRequested = true
    // Cleared so that a failure before the next onNativeAdLoaded is reported as a load failure,
    // not a display failure.
    loadedCycleAd = null
    if (manualRender) {
      pendingManualAd = null
      clickableViews.clear()
      assetViewsByRole.clear()
      loader.loadAd()
      return
    }
    // The template view is attached before loading, so the SDK binds assets into a view already in
    // the hierarchy.
    val adView = createAndAttachTemplateView()
    loader.loadAd(adView)
  }

  private fun bindPreloadedAd() {
    val id = nativeAdId ?: return
    val holder = boundHolder ?: resolveHolder(id)?.also { boundHolder = it }
    // Already presented in this view, so a re-attach does not show the ad twice or send a second
    // onAdDisplayedEvent.
    if (preloadedAdPresented && holder != null && holder.boundView?.get() === this) return
    if (holder == null || holder.isDestroyed) {
      val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("native ad destroyed")
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(adUnitId ?: "", error))
      return
    }
    if (holder.expired) {
      val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(holder.adUnitId, error))
      return
    }
    val ad = holder.ad
    if (ad == null) {
      val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("native ad destroyed")
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(holder.adUnitId, error))
      return
    }
    // A registered ad has been shown. It may show again only in the view it is bound to.
    if (holder.registered && holder.boundView?.get() !== this) {
      // A re-bind to the same view falls through; only another view is refused.
      val error = CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError(
        "native ad was already shown in another view; load a new ad to show it again",
      )
      Log.w(
        TAG,
        "Refusing to show native ad $id (ad unit ${holder.adUnitId}) in a second view: ${error.formattedMessage}",
      )
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(holder.adUnitId, error))
      return
    }

    // Manual render only reports the load. The holder is marked registered and onAdDisplayedEvent
    // sent by commandRenderNativeAd.
    if (manualRender) {
      pendingManualAd = ad
      loadedCycleAd = ad
      holder.bindView(this)
      preloadedAdPresented = true
      dispatch("onAdLoadedEvent", infoPayload(ad))
      return
    }

    holder.bindView(this)
    val adView = createAndAttachTemplateView()
    holder.loader.render(adView, ad)
    // The ad can expire during render. The failure is reported only while still bound;
    // onBoundNativeAdExpired clears boundHolder and sends its own event.
    if (holder.expired) {
      if (boundHolder != null) {
        val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
        dispatch("onAdDisplayFailedEvent", loadFailedPayload(ad.adUnitId, error))
      }
      return
    }
    // Marked registered only after a successful render, so a failed render leaves the ad free for
    // another view.
    holder.markRegistered()
    preloadedAdPresented = true
    loadedCycleAd = ad
    dispatch("onAdDisplayedEvent", infoPayload(ad))
  }

  // Prefer the injected resolver; fall back to the CloudX native module lookup.
  internal var holderResolver: ((String) -> CloudXNativeAdHolder?)? = null

  private fun resolveHolder(nativeAdId: String): CloudXNativeAdHolder? {
    // Order: injected resolver, then the module from this context, then from the application
    // context. No match gives null.
    holderResolver?.invoke(nativeAdId)?.let { return it }
    val reactCtx = context as? ReactContext ?: return null
    (reactCtx.getNativeModule(CloudXModule::class.java)
      ?: (reactCtx as? ThemedReactContext)?.reactApplicationContext?.getNativeModule(CloudXModule::class.java))
      ?.getHolder(nativeAdId)?.let { return it }
    return null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (nativeAdId != null) bindPreloadedAd() else loadIfPossible()
  }

  // A view bound to a preloaded ad unbinds first; every view then releases the loader its props made.
  fun teardown() {
    if (!ownsLoader) {
      boundHolder?.unbindView(this)
      boundHolder = null
      clearRenderedAd()
    }
    releaseLoaderState()
  }

  fun clearRenderedAd() {
    // onAdBindingClearedEvent is sent only for a view with a preloaded ad id that had shown, or
    // was holding, an ad.
    if (nativeAdId != null && (preloadedAdPresented || pendingManualAd != null || loadedCycleAd != null)) {
      dispatch("onAdBindingClearedEvent", Arguments.createMap().apply {
        putString("nativeAdId", nativeAdId)
      })
    }
    preloadedAdPresented = false
    removeInsertedSdkViews()
    hostedAdView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    hostedAdView = null
    pendingManualAd = null
    loadedCycleAd = null
    clickableViews.clear()
    assetViewsByRole.clear()
  }

  fun onBoundNativeAdDestroyed() {
    // Prefers this view's ad unit. The expiry path below prefers the holder's ad unit.
    val failedAdUnitId = adUnitId ?: boundHolder?.adUnitId ?: ""
    boundHolder = null
    clearRenderedAd()
    dispatch(
      "onAdDisplayFailedEvent",
      loadFailedPayload(failedAdUnitId, CloudXErrorCode.AD_NOT_READY.toCloudXError("native ad destroyed")),
    )
  }

  fun onBoundNativeAdExpired() {
    val failedAdUnitId = boundHolder?.adUnitId ?: adUnitId ?: ""
    boundHolder = null
    clearRenderedAd()
    dispatch(
      "onAdDisplayFailedEvent",
      loadFailedPayload(failedAdUnitId, CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("native ad expired")),
    )
  }

  private fun releaseLoaderState() {
    // The attached loader is always this view's own (currentLoader made it), preloaded ad id or not.
    attachedLoader?.let {
      it.setNativeAdListener(null)
      it.setRevenueListener(null)
      it.destroy()
    }
    attachedLoader = null
    removeInsertedSdkViews()
    hostedAdView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    hostedAdView = null
    pendingManualAd = null
    loadedCycleAd = null
    loadRequested = false
    clickableViews.clear()
    assetViewsByRole.clear()
    appliedExtraParameterKeys = emptySet()
    appliedLocalExtraParameterKeys = emptySet()
  }

  private fun removeInsertedSdkViews() {
    for (view in insertedSdkViews) {
      (view.parent as? ViewGroup)?.removeView(view)
    }
    insertedSdkViews.clear()
  }

  // Pushes both parameter maps to the loader, clearing keys that were removed since the last apply.
  private fun applyExtraParametersIfReady() {
    val loader = attachedLoader ?: return
    appliedExtraParameterKeys = applyEntries(loader::setExtraParameter, extraParameters, appliedExtraParameterKeys)
    appliedLocalExtraParameterKeys = applyEntries(loader::setLocalExtraParameter, localExtraParameters, appliedLocalExtraParameterKeys)
  }

  private fun applyEntries(setter: (String, Any?) -> Unit, entries: Map<String, Any?>, previousKeys: Set<String>): Set<String> {
    // Example: previous keys {a, b} and entries {b: 1, c: 2} set b and c, then set a to null. The
    // result is {b, c}.
    entries.forEach { (key, value) -> setter(key, value) }
    (previousKeys - entries.keys).forEach { key -> setter(key, null) }
    return entries.keys
  }

  private fun attachAdView(adView: SdkNativeAdView) {
    // A different, previously hosted view is removed first, so only one SDK ad view is hosted.
    hostedAdView?.takeIf { it != adView }?.let { (it.parent as? ViewGroup)?.removeView(it) }
    hostedAdView = adView
    // The view is re-parented only if it is not already a child. It fills this view.
    if (adView.parent !== this) {
      (adView.parent as? ViewGroup)?.removeView(adView)
      super.addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    layoutAdViewToBounds()
  }

  private fun layoutAdViewToBounds() {
    val adView = hostedAdView ?: return
    val width = this.width
    val height = this.height
    // Skipped while the size is zero. onSizeChanged lays it out once a size arrives.
    if (width <= 0 || height <= 0) return
    adView.measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    adView.layout(0, 0, width, height)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    layoutAdViewToBounds()
  }

  private fun sizeInsertedViewToParent(child: View, parent: ViewGroup) {
    val width = parent.width
    val height = parent.height
    if (width <= 0 || height <= 0) return
    child.measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    child.layout(0, 0, width, height)
  }

  private fun sizeAdapterInsertedChildren() {
    for (index in 0 until childCount) {
      val child = getChildAt(index) ?: continue
      val layoutParams = child.layoutParams ?: continue
      // Children with both dimensions at MATCH_PARENT and no id count as adapter-inserted. Views
      // this class inserted itself are sized by their own schedule.
      val looksAdapterInserted =
        layoutParams.width == LayoutParams.MATCH_PARENT &&
          layoutParams.height == LayoutParams.MATCH_PARENT &&
          child.id == View.NO_ID
      if (looksAdapterInserted && child !in insertedSdkViews) {
        scheduleInsertedViewSizing(child, this, MEDIA_VIEW_RESIZE_RETRY_MS)
      }
    }
  }

  private fun scheduleInsertedViewSizing(child: View, parent: ViewGroup, retryDelayMs: Long) {
    // Sizes on the next pass and again after retryDelayMs. A delay of 0 skips the retry.
    parent.post { sizeInsertedViewToParent(child, parent) }
    if (retryDelayMs > 0) {
      parent.postDelayed({ sizeInsertedViewToParent(child, parent) }, retryDelayMs)
    }
  }

  private fun dispatch(eventName: String, payload: WritableMap) {
    // With no dispatcher for this tag, the event is dropped.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    dispatcher.dispatchEvent(CloudXAdViewEvent(surfaceId, id, eventName, payload))
  }

  // =================== commands ===================

  fun commandLoadAd() {
    if (!ownsLoader) return
    // Clearing the flag forces a new load even while one is in flight.
    loadRequested = false
    loadIfPossible()
  }

  /** commandUpdateAssetView — associate the view with the given tag with an asset role of the
   * pending manual-render ad, binding SDK-provided media, options and icon content where needed.
   * Runs before commandRenderNativeAd.
   */
  fun commandUpdateAssetView(assetViewTag: Int, assetViewName: String) {
    // Does nothing without a pending manual ad, or when the tag does not resolve within this
    // view's hierarchy.
    val ad = pendingManualAd ?: return
    val nativeAd = ad.nativeAd ?: return
    val view = findViewById<View>(assetViewTag) ?: return

    // Re-registering a role replaces its earlier view as a click target.
    assetViewsByRole[assetViewName]?.let(clickableViews::remove)
    assetViewsByRole[assetViewName] = view

    when (assetViewName) {
      "MediaView" -> {
        // Move the SDK's media view into the requested container unless it is already there.
        nativeAd.mediaView?.let { mediaView ->
          if (view is ViewGroup) {
            (mediaView.parent as? ViewGroup)?.let { oldParent ->
              if (oldParent !== view) {
                oldParent.removeView(mediaView)
              }
            }
            // Added and tracked only when detached. A media view already in this container is left
            // as is.
            if (mediaView.parent == null) {
              view.addView(mediaView)
              insertedSdkViews += mediaView
              scheduleInsertedViewSizing(mediaView, view, MEDIA_VIEW_RESIZE_RETRY_MS)
            }
          }
        }
        // The media container is a click target even when the SDK provides no media view.
        view.isClickable = true
        clickableViews.add(view)
      }

      "IconView" -> {
        // Set a bitmap icon directly when the SDK provides no image Uri.
        nativeAd.icon?.let { icon ->
          if (view is ImageView && icon.uri == null) {
            (icon.drawable as? BitmapDrawable)?.let(view::setImageDrawable)
          }
        }
        view.isClickable = true
        clickableViews.add(view)
      }

      "TitleView" -> {
        // Register only non-empty text as a click target.
        view.isClickable = true
        // The view is made clickable either way, but only non-empty text is registered.
        if (!nativeAd.title.isNullOrEmpty()) clickableViews.add(view)
      }

      "BodyView" -> {
        view.isClickable = true
        if (!nativeAd.body.isNullOrEmpty()) clickableViews.add(view)
      }

      "CallToActionView" -> {
        view.isClickable = true
        if (!nativeAd.callToAction.isNullOrEmpty()) clickableViews.add(view)
      }

      "AdvertiserView" -> {
        view.isClickable = true
        if (!nativeAd.advertiser.isNullOrEmpty()) clickableViews.add(view)
      }

      "StarRatingView" -> {
        // Nothing to wire for star rating.
      }

      "OptionsView" -> {
        // Move the SDK's options view into the requested container, like MediaView.
        nativeAd.optionsView?.let { optionsView ->
          if (view is ViewGroup) {
            (optionsView.parent as? ViewGroup)?.let { oldParent ->
              if (oldParent !== view) {
                oldParent.removeView(optionsView)
              }
            }
            if (optionsView.parent == null) {
              view.addView(optionsView)
              insertedSdkViews += optionsView
              // The options view is sized once, with no delayed retry.
              scheduleInsertedViewSizing(optionsView, view, 0)
            }
          }
        }
      }
    }
  }

  /** commandRenderNativeAd — register the asset views for interaction and tracking.
   * Dispatches onAdDisplayedEvent on success and onAdDisplayFailedEvent otherwise. */
  fun commandRenderNativeAd() {
    val ad = pendingManualAd
    if (ad == null) {
      val err = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("renderNativeAd called before ad loaded")
      val unitId = adUnitId ?: boundHolder?.adUnitId ?: ""
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(unitId, err))
      return
    }
    val nativeAd = ad.nativeAd
    if (nativeAd == null) {
      val err = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("renderNativeAd: native ad not available")
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(ad.adUnitId, err))
      return
    }

    // An ad that expired after load must fail here rather than render.
    if (nativeAd.isExpired) {
      val err = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("renderNativeAd: ad expired")
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(ad.adUnitId, err))
      return
    }

    // A copy of the list is passed, so later changes to clickableViews do not affect the
    // registration.
    val registered = nativeAd.prepareForInteraction(clickableViews.toList(), this)
    // Sizes views the adapter may have added during registration.
    if (registered) sizeAdapterInsertedChildren()
    if (!registered) {
      val err = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
        "Native ad failed to register click/impression tracking",
      )
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(ad.adUnitId, err))
      return
    }

    // Only a preloaded ad has a holder. It is bound and marked registered once tracking succeeded.
    boundHolder?.let {
      it.bindView(this)
      it.markRegistered()
    }
    dispatch("onAdDisplayedEvent", infoPayload(ad))
  }

  /** commandDestroyAd — destroy the current ad and release the loader; only for loader-owning views. */
  fun commandDestroyAd() {
    if (!ownsLoader) return
    (pendingManualAd ?: loadedCycleAd)?.let { attachedLoader?.destroy(it) }
    releaseLoaderState()
  }

  /** Drop per-cycle state after a terminal SDK callback. */
  private fun clearAdState() {
    pendingManualAd = null
    loadedCycleAd = null
    clickableViews.clear()
    assetViewsByRole.clear()
    removeInsertedSdkViews()
    hostedAdView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    hostedAdView = null
    // The cycle is over: no load intent is outstanding.
    loadRequested = false
  }

  // ======= CloudXNativeAdListener =======

  override fun onNativeAdLoaded(adView: SdkNativeAdView?, ad: CloudXAd) {
    loadedCycleAd = ad
    // Template mode reports loaded and displayed together. Manual mode waits for
    // commandRenderNativeAd.
    if (manualRender) {
      pendingManualAd = ad
    } else if (adView != null) {
      attachAdView(adView)
    }
    dispatch("onAdLoadedEvent", infoPayload(ad))
    if (!manualRender) dispatch("onAdDisplayedEvent", infoPayload(ad))
  }

  override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
    loadRequested = false
    // A failure after an ad was loaded is a display failure. The hosted view is kept and only the
    // cycle ad is dropped.
    loadedCycleAd?.let { ad ->
      loadedCycleAd = null
      dispatch("onAdDisplayFailedEvent", loadFailedPayload(ad.adUnitId, error))
      return
    }
    hostedAdView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    hostedAdView = null
    dispatch("onAdLoadFailedEvent", loadFailedPayload(adUnitId, error))
  }

  /**
   * These callbacks are ignored by views bound to a preloaded ad.
   */
  override fun onNativeAdClicked(ad: CloudXAd) { if (!ownsLoader) return; dispatch("onAdClickedEvent", infoPayload(ad)) }

  override fun onNativeAdExpired(ad: CloudXAd) {
    if (!ownsLoader) return
    dispatch("onAdExpiredEvent", infoPayload(ad))
    // Release the loader's reference to the ad before dropping local state.
    attachedLoader?.destroy(ad)
    clearAdState()
  }

  override fun onNativeAdClosed(ad: CloudXAd) {
    if (!ownsLoader) return
    dispatch("onAdClosedEvent", infoPayload(ad))
    // Close ends the cycle like expiry. The ad is destroyed and local state dropped, so the next
    // load starts fresh.
    attachedLoader?.destroy(ad)
    clearAdState()
  }

  override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
    if (!ownsLoader) return
    dispatch("onAdRevenuePaidEvent", infoPayload(cloudXAd))
  }

  private fun infoPayload(ad: CloudXAd): WritableMap = Arguments.createMap().apply {
    putString("adUnitId", ad.adUnitId)
    putString("adFormat", ad.adFormat.name)
    putString("networkName", ad.networkName)
    // Nullable fields are sent as empty strings.
    putString("networkPlacement", ad.networkPlacement.orEmpty())
    putString("placement", ad.placement.orEmpty())
    putString("creativeId", ad.creativeId ?: "")
    putDouble("revenue", ad.revenue)
    val adValuesJson = try {
      JSONObject(ad.adValues).toString()
    } catch (e: Exception) {
      // Deliver valid empty JSON if serialization fails.
      Log.w(TAG, "Failed to serialize adValues; delivering empty object", e)
      "{}"
    }
    putString("adValuesJson", adValuesJson)
    ad.nativeAd?.let { putString("nativeAdJson", nativeAdMetadataJson(it)) }
  }

  private fun loadFailedPayload(unitId: String?, error: CloudXError): WritableMap = Arguments.createMap().apply {
    putString("adUnitId", unitId)
    putDouble("code", error.code.code.toDouble())
    putString("message", error.message)
  }

  private companion object {
    const val TAG = "CloudXNativeAdView"
    const val MEDIA_VIEW_RESIZE_RETRY_MS = 500L
  }
}
