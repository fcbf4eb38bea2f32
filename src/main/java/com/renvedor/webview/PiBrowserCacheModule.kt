/*
 * A native module that only registers the name PiBrowserCache with React Native. It declares no
 * methods for JavaScript.
 */
package com.renvedor.webview

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class PiBrowserCacheModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = NAME

  companion object {
    const val NAME = "PiBrowserCache"
  }
}
