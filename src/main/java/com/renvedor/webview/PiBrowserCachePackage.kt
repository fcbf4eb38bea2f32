/*
 * Exposes this package's native pieces to React Native: the cache and history modules go to the
 * bridge as native modules, and the subclassed web view manager is the one view manager.
 */
package com.renvedor.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PiBrowserCachePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    PiBrowserCacheModule(reactContext),
    PiBrowserWebViewHistoryModule(reactContext)
  )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
    PiBrowserRNCWebViewManager()
  )
}
