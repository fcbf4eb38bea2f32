/*
 * Lists the prop setters and commands that a view manager for the CloudX native ad view must
 * implement so CloudXNativeAdViewManagerDelegate can forward to it.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CloudXNativeAdViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setAdUnitId(T view, @Nullable String value);
  void setPlacement(T view, @Nullable String value);
  void setNativeAdId(T view, String value);
  void setTemplateName(T view, @Nullable String value);
  /**
   * Boolean props use primitive boolean, and the delegate turns a null value into false before
   * calling.
   */
  void setManualRender(T view, boolean value);
  void setExtraParameters(T view, @Nullable ReadableArray value);
  void setLocalExtraParameters(T view, @Nullable ReadableArray value);
  void setCustomData(T view, @Nullable String value);
  void setHideVideoMediaControls(T view, boolean value);
  void setStartVideoUnmuted(T view, boolean value);
  void setDisableVideoFullScreen(T view, boolean value);
  void loadAd(T view);
  void destroyAd(T view);
  /**
   * The delegate takes assetType and viewId from positions 0 and 1 of the command's argument
   * array.
   */
  void updateAssetView(T view, int assetType, String viewId);
  void renderNativeAd(T view);
}
