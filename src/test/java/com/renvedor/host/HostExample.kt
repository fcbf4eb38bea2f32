/*
 * Runs one Robolectric test that loads the CloudX, screenshot-capture and PiBrowser cache packages
 * into ReactNativePart with println as its printer, so each promise settlement and event
 * JavaScript would receive is printed after the JS: line naming the call. Calls whose work is
 * posted to the UI thread are followed by rn.idle(), so their answers print before the next step
 * begins.
 */
package com.renvedor.host

import com.facebook.react.bridge.JavaOnlyMap
import com.melberex.CloudXModule
import com.melberex.CloudXPackage
import com.reactnativecommunity.webview.RNCWebViewWrapper
import com.renvedor.RNScreenshotCapturePackage
import com.renvedor.webview.PiBrowserCachePackage
import com.renvedor.webview.PiBrowserWebViewHistoryModule
import com.renvedor.webview.PiBrowserWebViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host example (README.md): React Native's part played on the JVM, loading the app's packages
 * and making a few calls as JavaScript makes them; the JavaScript side prints what comes back.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val rn = ReactNativePart(listOf(CloudXPackage(), RNScreenshotCapturePackage(), PiBrowserCachePackage()), ::println)
    println("React Native made the modules ${rn.modules.map { it.name }} and the view managers ${rn.viewManagers.map { it.name }}")

    val cloudX = rn.module<CloudXModule>()
    println("JS: CloudX.initialize('demo-app-key', 'demo-user')")
    cloudX.initialize("demo-app-key", "demo-user", rn.promise("initialize"))
    rn.idle()

    println("JS: CloudX.loadInterstitial('demo-interstitial'), then showInterstitial")
    cloudX.setInterstitialExtraParameters("demo-interstitial", JavaOnlyMap.of("floor", 0.5))
    cloudX.loadInterstitial("demo-interstitial")
    rn.idle()
    cloudX.isInterstitialReady("demo-interstitial", rn.promise("isInterstitialReady"))
    cloudX.showInterstitial("demo-interstitial", "level_end", null)
    rn.idle()

    println("JS: <CloudXNativeAdView adUnitId='demo-native' templateName='medium_template' />")
    // Tag 3 is an odd legacy tag; the view stays in the activity and nothing is read back from it,
    // so only whatever events it sends are printed.
    rn.createView<android.view.View>("CloudXNativeAdView", 3, mapOf("adUnitId" to "demo-native", "templateName" to "medium_template"))

    println("JS: <WebView />, then PiBrowserWebViewHistory.loadUrl and getHistoryState")
    // The wrapper's inner web view is kept, since the registry and the history module work on the
    // web view itself.
    val webView = rn.createView<RNCWebViewWrapper>("RNCWebView", 5, emptyMap()).webView
    val history = rn.module<PiBrowserWebViewHistoryModule>()
    history.loadUrl(null, "https://example.org/", rn.promise("loadUrl"))
    rn.idle()
    // The web view's registry id; the !! stops the run if creating the view did not register it.
    history.getHistoryState(PiBrowserWebViewRegistry.idOf(webView)!!, null, rn.promise("getHistoryState"))
    rn.idle()
  }
}
