/*
 * Robolectric tests that load the web-view packages through ReactNativePart and drive
 * PiBrowserWebViewHistoryModule as JavaScript would, against one RNCWebView created in setUp and
 * unregistered in tearDown. Each module call goes through rn.resolved, which runs the UI thread's
 * posted work and answers what the promise resolved. Touches and page loads are played by hand on
 * the Robolectric web view, with page entries pushed into its shadow's back-forward list.
 */
package com.renvedor

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.facebook.react.bridge.ReadableMap
import com.reactnativecommunity.webview.RNCWebViewWrapper
import com.renvedor.host.ReactNativePart
import com.renvedor.webview.PiBrowserCacheModule
import com.renvedor.webview.PiBrowserCachePackage
import com.renvedor.webview.PiBrowserRNCWebViewClient
import com.renvedor.webview.PiBrowserWebViewHistoryModule
import com.renvedor.webview.PiBrowserWebViewRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Jobs 19 to 22: the web-view packages (PiBrowserCachePackage and the web-view manager) as React Native loads them. */
@RunWith(RobolectricTestRunner::class)
class PiBrowserTest {
  private lateinit var rn: ReactNativePart
  private lateinit var history: PiBrowserWebViewHistoryModule
  private lateinit var wrapper: RNCWebViewWrapper
  private lateinit var webView: WebView
  private var webViewId = 0

  @Before
  fun setUp() {
    // Package order fixes module order: the screenshot package's module comes first, so the cache
    // module sits at index 1 in the test below.
    rn = ReactNativePart(listOf(RNScreenshotCapturePackage(), PiBrowserCachePackage()))
    history = rn.module()
    wrapper = rn.createView(WEB_VIEW, 5, emptyMap())
    webView = wrapper.webView
    webViewId = PiBrowserWebViewRegistry.idOf(webView)!!
  }

  // Web views left by earlier tests must not count as this test's main web view.
  @After
  fun tearDown() = PiBrowserWebViewRegistry.unregister(webView)

  /**
   * Only for a registered web view: an unknown id resolves null, and casting null to ReadableMap
   * throws, so those cases call rn.resolved directly.
   */
  private fun state() = rn.resolved { history.getHistoryState(webViewId, null, it) } as ReadableMap

  private fun touch() {
    val now = SystemClock.uptimeMillis()
    // A down and an up at one time and point; two calls give a touch count of 2 in the test below,
    // so each pair counts once.
    webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
  }

  /** What the web view engine does for a page that it commits and finishes. */
  private fun pageLoaded(url: String) {
    // The entry is pushed before the client hears of the load, so its callbacks already see the
    // new url and list entry.
    shadowOf(webView).pushEntryToHistory(url)
    webView.webViewClient.doUpdateVisitedHistory(webView, url, false)
    webView.webViewClient.onPageFinished(webView, url)
  }

  @Test
  fun packagesMakeTheirModulesAndTheWebViewManager() {
    assertEquals(
      listOf("RNScreenshotCapture", "PiBrowserCache", "PiBrowserWebViewHistory"),
      rn.modules.map { it.name },
    )
    assertTrue(rn.modules[1] is PiBrowserCacheModule)
    assertEquals(listOf("RNCWebView"), rn.viewManagers.map { it.name })
  }

  @Test
  fun theFlavourPackageListIsANewEmptyListEachCall() {
    val flavour = BuildFlavorSpecificPackages()
    val first = flavour.packages
    first.add(PiBrowserCachePackage())
    assertTrue(flavour.packages.isEmpty())
    assertNotSame(first, flavour.packages)
  }

  @Test
  fun aWebViewIsRegisteredCountsTouchesAndReportsThroughItsClient() {
    assertTrue(webView.webViewClient is PiBrowserRNCWebViewClient)
    touch()
    touch()
    pageLoaded("https://app.example/home")

    val state = state()
    assertEquals(webViewId, state.getInt("webViewId"))
    assertEquals(2, state.getInt("touches"))
    assertEquals("https://app.example/home", state.getString("url"))
    // react-native-webview's own events still reach JavaScript.
    assertTrue("topLoadingStart" in rn.eventNames())

    rn.dropView(WEB_VIEW, wrapper)
    assertNull(PiBrowserWebViewRegistry.idOf(webView))
    assertNull(rn.resolved { history.getHistoryState(webViewId, null, it) })
  }

  @Test
  fun historyStateLoadUrlAndGoBackOneStep() {
    // A null id reaches this test's web view, the only one registered once tearDown has cleared
    // earlier views; the url changes at once, but no history entry is added, as the size of 2
    // below shows.
    assertEquals(true, rn.resolved { history.loadUrl(null, "https://app.example/a", it) })
    assertEquals("https://app.example/a", webView.url)
    pageLoaded("https://app.example/a")
    pageLoaded("https://app.example/b")

    // Id -1 belongs to no web view, yet the answer still names webView; with entries a and b, b
    // current, index is 1 and size 2.
    val state = rn.resolved { history.getHistoryState(-1, "https://app.example/b", it) } as ReadableMap
    assertEquals(webViewId, state.getInt("webViewId"))
    assertEquals(1, state.getInt("index"))
    assertEquals(2, state.getInt("size"))
    assertTrue(state.getBoolean("canGoBack"))

    assertEquals(true, rn.resolved { history.goBackOneStep(webViewId, it) })
    assertEquals("https://app.example/a", webView.url)
    // Now at index 0, so there is nothing to go back to, and it answers false rather than null.
    assertEquals(false, rn.resolved { history.goBackOneStep(webViewId, it) })
    assertNull(rn.resolved { history.goBackOneStep(9999, it) })
    assertNull(rn.resolved { history.getHistoryState(9999, null, it) })
  }

  @Test
  @Config(shadows = [TraversableWebView::class])
  fun goBackToPreviousDocumentTraversesPastTheSameUrl() {
    pageLoaded("https://app.example/a")
    pageLoaded("https://app.example/b")
    pageLoaded("https://app.example/b")
    touch()

    // The arguments are touches, index and url as last seen: history a, b, b at index 2 with one
    // touch matches them, and the nearest earlier entry whose url is not b is a, two steps back.
    assertEquals("traversal", rn.resolved { history.goBackToPreviousDocument(webViewId, 1, 2, "https://app.example/b", it) })
    assertEquals("https://app.example/a", webView.url)
    // A snapshot that no longer matches the web view, or another touch count, does nothing.
    assertNull(rn.resolved { history.goBackToPreviousDocument(webViewId, 1, 2, "https://app.example/b", it) })
    assertNull(rn.resolved { history.goBackToPreviousDocument(webViewId, 0, 0, "https://app.example/a", it) })
    // This snapshot matches the web view now at a, index 0, one touch, but nothing lies behind a,
    // so it answers false.
    assertEquals(false, rn.resolved { history.goBackToPreviousDocument(webViewId, 1, 0, "https://app.example/a", it) })
  }

  @Test
  fun goBackToPreviousDocumentLoadsThePreviousUrlWhenItCannotTraverse() {
    pageLoaded("https://app.example/a")
    pageLoaded("https://app.example/b")
    pageLoaded("https://app.example/b")

    // With the stock shadow it cannot step two entries back, so it loads a's url instead and
    // answers load.
    assertEquals("load", rn.resolved { history.goBackToPreviousDocument(webViewId, 0, 2, "https://app.example/b", it) })
    assertEquals("https://app.example/a", webView.url)
    // The page it left finishing first keeps the escape load pending.
    webView.webViewClient.onPageFinished(webView, "https://app.example/b")
    assertFalse(shadowOf(webView).wasClearHistoryCalled())
    // Once it commits and finishes, the history left behind it is dropped.
    pageLoaded("https://app.example/a")
    assertTrue(shadowOf(webView).wasClearHistoryCalled())
  }

  /** Robolectric's web view cannot step through its history by more than one entry; this one can. */
  @Implements(WebView::class)
  class TraversableWebView : ShadowWebView() {
    @Implementation
    fun canGoBackOrForward(steps: Int): Boolean =
      (copyBackForwardList().currentIndex + steps) in 0 until copyBackForwardList().size
  }

  private companion object {
    const val WEB_VIEW = "RNCWebView"
  }
}
