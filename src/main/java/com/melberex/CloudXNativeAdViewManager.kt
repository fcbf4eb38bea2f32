/*
 * Bridges the React Native view tree to CloudXNativeAdView. The generated delegate routes each
 * prop update and command from JavaScript to the overrides here. Each override hands off to
 * CloudXNativeAdViewManagerImpl, which acts on the view. Child lookup, add and remove calls go
 * through the view's React-child methods instead of the stock ViewGroupManager ones. When React
 * drops a view, the view's teardown runs before the base class cleanup.
 */
package com.melberex

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.CloudXNativeAdViewManagerDelegate
import com.facebook.react.viewmanagers.CloudXNativeAdViewManagerInterface

/**
 * Registers under the shared NAME constant, so the module annotation and getName always report the
 * same component name.
 */
@ReactModule(name = CloudXNativeAdViewManagerImpl.NAME)
class CloudXNativeAdViewManager :
  ViewGroupManager<CloudXNativeAdView>(), CloudXNativeAdViewManagerInterface<CloudXNativeAdView> {

  /**
   * The codegen delegate reads each incoming prop or command by name and calls the matching setter
   * or command method on this class.
   */
  private val delegate = CloudXNativeAdViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CloudXNativeAdView> =
    delegate

  override fun getName(): String = CloudXNativeAdViewManagerImpl.NAME

  override fun createViewInstance(reactContext: ThemedReactContext): CloudXNativeAdView =
    CloudXNativeAdViewManagerImpl.createViewInstance(reactContext)

  /**
   * Only event names listed in this map get a JavaScript handler, so an event the view sends under
   * any other name has no handler.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    CloudXNativeAdViewManagerImpl.getExportedCustomDirectEventTypeConstants()

  //region Props

  
    override fun setNativeAdId(view: CloudXNativeAdView, value: String?) {
        // Nullable string and array props are passed on as they come, null included, and the Impl
        // decides what to store.
        CloudXNativeAdViewManagerImpl.setNativeAdId(view, value)
    }
  
    override fun setAdUnitId(view: CloudXNativeAdView, value: String?) {
        CloudXNativeAdViewManagerImpl.setAdUnitId(view, value)
    }
  
    override fun setTemplateName(view: CloudXNativeAdView, value: String?) {
        CloudXNativeAdViewManagerImpl.setTemplateName(view, value)
    }
  
    override fun setPlacement(view: CloudXNativeAdView, value: String?) {
        CloudXNativeAdViewManagerImpl.setPlacement(view, value)
    }
  
    override fun setCustomData(view: CloudXNativeAdView, value: String?) {
        CloudXNativeAdViewManagerImpl.setCustomData(view, value)
    }
  
    override fun setExtraParameters(view: CloudXNativeAdView, value: ReadableArray?) {
        CloudXNativeAdViewManagerImpl.setExtraParameters(view, value)
    }
  
    override fun setLocalExtraParameters(view: CloudXNativeAdView, value: ReadableArray?) {
        CloudXNativeAdViewManagerImpl.setLocalExtraParameters(view, value)
    }
  
    override fun setDisableVideoFullScreen(view: CloudXNativeAdView, value: Boolean) {
        CloudXNativeAdViewManagerImpl.setDisableVideoFullScreen(view, value)
    }
  
    override fun setStartVideoUnmuted(view: CloudXNativeAdView, value: Boolean) {
        CloudXNativeAdViewManagerImpl.setStartVideoUnmuted(view, value)
    }
  
    override fun setHideVideoMediaControls(view: CloudXNativeAdView, value: Boolean) {
        CloudXNativeAdViewManagerImpl.setHideVideoMediaControls(view, value)
    }
  
    override fun setManualRender(view: CloudXNativeAdView, value: Boolean) {
        CloudXNativeAdViewManagerImpl.setManualRender(view, value)
    }
  

  //endregion

  //region Commands

  override fun loadAd(view: CloudXNativeAdView) =
    CloudXNativeAdViewManagerImpl.loadAd(view)

  /**
   * Commands have no return value here; the delegate has already unpacked assetViewTag and
   * assetName from the command arguments before updateAssetView is called.
   */
  override fun destroyAd(view: CloudXNativeAdView) =
    CloudXNativeAdViewManagerImpl.destroyAd(view)

  override fun updateAssetView(view: CloudXNativeAdView, assetViewTag: Int, assetName: String) =
    CloudXNativeAdViewManagerImpl.updateAssetView(view, assetViewTag, assetName)

  override fun renderNativeAd(view: CloudXNativeAdView) =
    CloudXNativeAdViewManagerImpl.renderNativeAd(view)

  //endregion

  //region Children

  override fun getChildCount(parent: CloudXNativeAdView): Int =
    CloudXNativeAdViewManagerImpl.getChildCount(parent)

  /**
   * ViewGroupManager's default would index the ViewGroup's own child list, so these overrides send
   * every child operation to the view's react-child methods instead.
   */
  override fun getChildAt(parent: CloudXNativeAdView, index: Int): View? =
    CloudXNativeAdViewManagerImpl.getChildAt(parent, index)

  override fun addView(parent: CloudXNativeAdView, child: View, index: Int) =
    CloudXNativeAdViewManagerImpl.addView(parent, child, index)

  override fun removeViewAt(parent: CloudXNativeAdView, index: Int) =
    CloudXNativeAdViewManagerImpl.removeViewAt(parent, index)

  override fun removeAllViews(parent: CloudXNativeAdView) =
    CloudXNativeAdViewManagerImpl.removeAllViews(parent)

  //endregion

  override fun onDropViewInstance(view: CloudXNativeAdView) {
    // The view's teardown runs first, and only then does the base class finish React's own drop
    // handling.
    CloudXNativeAdViewManagerImpl.onDropViewInstance(view)
    super.onDropViewInstance(view)
  }

  /**
   * Returning null keeps ad views out of the recycling pool.
   */
  override fun prepareToRecycleView(
    reactContext: ThemedReactContext,
    view: CloudXNativeAdView
  ): CloudXNativeAdView? {
    return null
  }
}
