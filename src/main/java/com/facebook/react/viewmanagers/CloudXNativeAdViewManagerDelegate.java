/*
 * Routes props and commands sent from JavaScript for the CloudX native ad view to a view manager
 * that implements CloudXNativeAdViewManagerInterface. setProperty converts each raw prop value to
 * the expected Java type and hands any name it does not recognize to the base delegate.
 * receiveCommand matches the command name and unpacks its arguments by position.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CloudXNativeAdViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CloudXNativeAdViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CloudXNativeAdViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  @SuppressWarnings({"deprecation", "unchecked"})
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Null means the prop was cleared: string props become null and boolean props fall back to
    // false. A value of the wrong type fails with a ClassCastException.
    switch (propName) {
      case "adUnitId": {
        mViewManager.setAdUnitId(view, value == null ? null : (String) value);
        break;
      }
      case "customData": {
        mViewManager.setCustomData(view, value == null ? null : (String) value);
        break;
      }
      case "disableVideoFullScreen": {
        mViewManager.setDisableVideoFullScreen(view, value == null ? false : (boolean) value);
        break;
      }
      case "extraParameters": {
        // Cast without a null check; Java allows casting null, so a cleared value reaches the
        // manager as null.
        mViewManager.setExtraParameters(view, (ReadableArray) value);
        break;
      }
      case "hideVideoMediaControls": {
        mViewManager.setHideVideoMediaControls(view, value == null ? false : (boolean) value);
        break;
      }
      case "localExtraParameters": {
        mViewManager.setLocalExtraParameters(view, (ReadableArray) value);
        break;
      }
      case "manualRender": {
        mViewManager.setManualRender(view, value == null ? false : (boolean) value);
        break;
      }
      case "nativeAdId": {
        mViewManager.setNativeAdId(view, value == null ? null : (String) value);
        break;
      }
      case "placement": {
        mViewManager.setPlacement(view, value == null ? null : (String) value);
        break;
      }
      case "startVideoUnmuted": {
        mViewManager.setStartVideoUnmuted(view, value == null ? false : (boolean) value);
        break;
      }
      case "templateName": {
        mViewManager.setTemplateName(view, value == null ? null : (String) value);
        break;
      }
      default:
        // Any other prop name goes to BaseViewManagerDelegate, which handles the props shared by
        // base view managers.
        super.setProperty(view, propName, value);
    }
  }
  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    switch (commandName) {
      case "destroyAd": {
        mViewManager.destroyAd(view);
        break;
      }
      case "loadAd": {
        mViewManager.loadAd(view);
        break;
      }
      case "renderNativeAd": {
        mViewManager.renderNativeAd(view);
        break;
      }
      case "updateAssetView": {
        // Reads args by position, index 0 as an int asset type and index 1 as a view id string.
        // args must not be null here, since it is dereferenced.
        mViewManager.updateAssetView(view, args.getInt(0), args.getString(1));
        break;
      }
      // Unknown command names are ignored without error.
      default:
        break;
    }
  }
}
