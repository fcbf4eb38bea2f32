/*
 * Subclasses the community web view manager so that each web view it sets up gets the custom
 * client, an id in the shared registry and touch counting, and leaves the registry when the view
 * is dropped.
 */
package com.renvedor.webview

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

class PiBrowserRNCWebViewManager : RNCWebViewManager() {
  override fun addEventEmitters(reactContext: ThemedReactContext, view: RNCWebViewWrapper) {
    view.webView.webViewClient = PiBrowserRNCWebViewClient()
    PiBrowserWebViewRegistry.register(view.webView)
    PiBrowserWebViewHistoryModule.trackTouches(view.webView)
  }

  override fun onDropViewInstance(view: RNCWebViewWrapper) {
    PiBrowserWebViewRegistry.unregister(view.webView)
    super.onDropViewInstance(view)
  }
}
