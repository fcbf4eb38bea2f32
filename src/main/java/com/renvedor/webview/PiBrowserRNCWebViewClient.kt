/*
 * Each override runs the parent first, so react-native-webview sends its own events before
 * PiBrowserWebViewHistoryModule is told. The history module receives the same web view and URL,
 * and the URL may be null.
 */
package com.renvedor.webview

import android.webkit.WebView
import com.reactnativecommunity.webview.RNCWebViewClient

/**
 * react-native-webview's client, which keeps the web view's React Native events, that also reports
 * history updates and finished pages to PiBrowserWebViewHistoryModule.
 */
class PiBrowserRNCWebViewClient : RNCWebViewClient() {
  override fun doUpdateVisitedHistory(webView: WebView, url: String?, isReload: Boolean) {
    super.doUpdateVisitedHistory(webView, url, isReload)
    PiBrowserWebViewHistoryModule.notifyHistoryUpdated(webView, url)
  }

  override fun onPageFinished(webView: WebView, url: String?) {
    super.onPageFinished(webView, url)
    PiBrowserWebViewHistoryModule.notifyPageFinished(webView, url)
  }
}
