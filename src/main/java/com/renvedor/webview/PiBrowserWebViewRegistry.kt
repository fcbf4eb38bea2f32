/*
 * Holds web views through weak references under ids that start at 1 and are never reused, so the
 * history module can find a view by number without keeping it alive. All access is synchronized on
 * the object, and dead references are pruned on register and unregister.
 */
package com.renvedor.webview

import android.webkit.WebView
import java.lang.ref.WeakReference

object PiBrowserWebViewRegistry {
  private class Entry(val id: Int, val webView: WeakReference<WebView>)

  private var nextId = 1
  private val entries = mutableListOf<Entry>()

  @Synchronized
  fun register(webView: WebView) {
    entries.removeAll { it.webView.get() == null }
    // Registering the same instance again keeps its first id.
    if (entries.any { it.webView.get() === webView }) return
    entries += Entry(nextId++, WeakReference(webView))
  }

  @Synchronized
  fun unregister(webView: WebView) {
    entries.removeAll { it.webView.get() == null || it.webView.get() === webView }
  }

  @Synchronized
  fun all(): List<WebView> = entries.mapNotNull { it.webView.get() }

  @Synchronized
  fun find(id: Int): WebView? = entries.firstOrNull { it.id == id }?.webView?.get()

  @Synchronized
  fun idOf(webView: WebView): Int? = entries.firstOrNull { it.webView.get() === webView }?.id
}
