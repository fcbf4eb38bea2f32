/*
 * Lets JavaScript read and steer the back history of registered web views, always on the UI
 * thread. getHistoryState returns a snapshot of id, index, size, URL and touch count, and
 * goBackToPreviousDocument takes those values back and acts only if no tap and no navigation
 * happened since. Escape loads are kept per web view: notifyHistoryUpdated marks one committed
 * when its target URL appears, and notifyPageFinished then clears the history behind it.
 */
package com.renvedor.webview

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import android.view.MotionEvent
import android.webkit.WebView
import java.util.WeakHashMap

class PiBrowserWebViewHistoryModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = NAME

  @ReactMethod
  fun getHistoryState(webViewId: Int, expectedUrl: String?, promise: Promise) {
    // Every method hops to the UI thread because WebView may only be used there, and the promise
    // is settled from that thread.
    UiThreadUtil.runOnUiThread {
      try {
        // An id of -1 means the caller does not know which web view, so one is picked by URL; the
        // id actually found is returned so later calls can target it directly.
        val webView = if (webViewId == UNKNOWN_WEBVIEW_ID) resolveWebView(expectedUrl) else PiBrowserWebViewRegistry.find(webViewId)
        val resolvedId = webView?.let { PiBrowserWebViewRegistry.idOf(it) }
        if (webView == null || resolvedId == null) {
          promise.resolve(null)
          return@runOnUiThread
        }
        val history = webView.copyBackForwardList()
        promise.resolve(
          Arguments.createMap().apply {
            putInt("webViewId", resolvedId)
            putInt("index", history.currentIndex)
            putInt("size", history.size)
            putString("url", webView.url)
            putBoolean("canGoBack", webView.canGoBack())
            putInt("touches", touchCounts[webView] ?: 0)
          }
        )
      } catch (error: Exception) {
        promise.reject(ERROR_CODE, error)
      }
    }
  }

  @ReactMethod
  fun goBackOneStep(webViewId: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val webView = PiBrowserWebViewRegistry.find(webViewId)
        if (webView == null) {
          promise.resolve(null)
          return@runOnUiThread
        }
        if (!webView.canGoBack()) {
          promise.resolve(false)
          return@runOnUiThread
        }
        webView.goBack()
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject(ERROR_CODE, error)
      }
    }
  }

  // Steps back past all history entries sharing the current URL; if traversal cannot leave the
  // current document, the previous URL is loaded directly and tracked as an escape load.
  @ReactMethod
  fun goBackToPreviousDocument(webViewId: Int, touches: Int, index: Int, url: String?, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val webView = PiBrowserWebViewRegistry.find(webViewId)
        // The touch count must equal the one in the caller's snapshot; any tap since then makes
        // the request stale, and it resolves null without navigating.
        if (webView == null || touchCounts[webView] ?: 0 != touches) {
          promise.resolve(null)
          return@runOnUiThread
        }

        val current = webView.copyBackForwardList()
        // The current index and URL must also still match the snapshot; otherwise the last line
        // resolves null.
        val unchanged = current.currentIndex == index && webView.url == url
        if (unchanged) {
          if (current.currentIndex <= 0) {
            promise.resolve(false)
            return@runOnUiThread
          }
          val snapshotUrl = current.getItemAtIndex(current.currentIndex).url
          // Scans backwards for the nearest entry whose URL differs exactly from the current one.
          // With entries [A, B, B] at index 2 the snapshot URL is B and previous is 0.
          val previous = (current.currentIndex - 1 downTo 0).firstOrNull {
            !sameUrl(current.getItemAtIndex(it).url, snapshotUrl)
          }
          if (previous == null) {
            promise.resolve(false)
            return@runOnUiThread
          }
          val previousUrl = current.getItemAtIndex(previous).url
          // Tries offsets from the farthest needed back toward -1 and takes the first the web view
          // allows; in the example the range is -2 until 0, so -2 is tried first, then -1.
          val delta = (previous - current.currentIndex until 0).firstOrNull {
            webView.canGoBackOrForward(it)
          }
          if (delta != null) {
            webView.goBackOrForward(delta)
            val updated = webView.copyBackForwardList()
            // If traversal moved off the snapshot URL the document was left, so any pending escape
            // load is discarded and "traversal" is resolved.
            if (!sameUrl(updated.getItemAtIndex(updated.currentIndex).url, snapshotUrl)) {
              escapeLoads.remove(webView)
              promise.resolve(ESCAPE_TRAVERSAL)
              return@runOnUiThread
            }
          }
          val pendingLoad = escapeLoads[webView]
          // A fresh load starts only if none is pending, the pending one already committed, or it
          // targets another URL, so repeated calls during an in-flight load do not restart it.
          if (pendingLoad == null || pendingLoad.committed || !sameUrl(pendingLoad.target, previousUrl)) {
            escapeLoads[webView] = EscapeLoad(webView.url, previousUrl!!)
            webView.loadUrl(previousUrl)
          }
          promise.resolve(ESCAPE_LOAD)
          return@runOnUiThread
        }

        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject(ERROR_CODE, error)
      }
    }
  }

  @ReactMethod
  fun loadUrl(expectedUrl: String?, url: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // Only attached main web views count. The one showing expectedUrl wins; otherwise one is
        // used only when exactly one candidate exists, and zero or several resolve false.
        val candidates = mainWebViews().filter { it.isAttachedToWindow }
        val webView = candidates.firstOrNull { expectedUrl != null && it.url == expectedUrl }
          ?: candidates.singleOrNull()
        if (webView == null) {
          promise.resolve(false)
          return@runOnUiThread
        }
        webView.loadUrl(url)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject(ERROR_CODE, error)
      }
    }
  }

  private fun resolveWebView(expectedUrl: String?): WebView? {
    val candidates = mainWebViews()
    // Preference order: attached and showing expectedUrl, then any attached, then any showing
    // expectedUrl, then the first registered; null only when no main web view exists.
    return candidates.firstOrNull { it.url == expectedUrl && it.isAttachedToWindow }
      ?: candidates.firstOrNull { it.isAttachedToWindow }
      ?: candidates.firstOrNull { it.url == expectedUrl }
      ?: candidates.firstOrNull()
  }

  private fun mainWebViews(): List<WebView> = PiBrowserWebViewRegistry
    .all()
    .filter { !(it.url ?: "").contains(BROWSER_PANEL_ROUTE) }

  companion object {
    const val NAME = "PiBrowserWebViewHistory"
    private const val BROWSER_PANEL_ROUTE = "/widgets/browser-panel"
    private const val ERROR_CODE = ""
    private const val UNKNOWN_WEBVIEW_ID = -1
    private const val ESCAPE_TRAVERSAL = "traversal"
    private const val ESCAPE_LOAD = "load"
    private const val BLANK_URL = "about:blank"
    private class EscapeLoad(val from: String?, val target: String) { var committed = false }
    /**
     * Weak keys let web views that are gone drop out of both maps without explicit cleanup.
     */
    private val touchCounts = WeakHashMap<WebView, Int>()
    private val escapeLoads = WeakHashMap<WebView, EscapeLoad>()
    /**
     * Two null URLs are never equal here, so a missing URL matches nothing.
     */
    private fun sameUrl(a: String?, b: String?) = a != null && b != null && a == b

    @JvmStatic
    fun trackTouches(webView: WebView) {
      // Replaces any existing touch listener. Returning false leaves the event unconsumed so the
      // web view still handles it, and counting only ACTION_DOWN makes one gesture add one.
      webView.setOnTouchListener { view, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN && view is WebView) {
          touchCounts[view] = (touchCounts[view] ?: 0) + 1
        }
        false
      }
    }

    @JvmStatic
    fun notifyHistoryUpdated(webView: WebView, url: String?) {
      val pendingLoad = escapeLoads[webView] ?: return
      if (sameUrl(url, pendingLoad.target)) pendingLoad.committed = true
    }

    // Once a committed escape load finishes, the history left behind it is dropped.
    @JvmStatic
    fun notifyPageFinished(webView: WebView, url: String?) {
      // Blank pages and null URLs never settle an escape load.
      if (url == null || url == BLANK_URL) return
      val pendingLoad = escapeLoads[webView] ?: return
      // An uncommitted load whose origin page finishes again is still in flight and stays pending;
      // any other finish ends it.
      if (!pendingLoad.committed && sameUrl(url, pendingLoad.from)) return
      escapeLoads.remove(webView)
      if (pendingLoad.committed && sameUrl(url, pendingLoad.target)) {
        // Only a finish on the committed target clears history; if entries remain afterwards,
        // loading is stopped and history is cleared a second time.
        webView.clearHistory()
        if (webView.copyBackForwardList().size > 1) {
          webView.stopLoading()
          webView.clearHistory()
        }
      }
    }
  }
}
