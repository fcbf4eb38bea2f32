/*
 * Resolves the load promise with a map holding the generated nativeAdId and the ad's info map, so
 * the ad can be referred to by that id.
 */
package com.melberex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class NativeAdLoadSuccessCallback(
    private val nativeAdId: String,
    private val promise: Promise,
) : (WritableMap) -> Unit {
    override fun invoke(adInfo: WritableMap) {
        promise.resolve(Arguments.createMap().apply {
            putString("nativeAdId", nativeAdId)
            putMap("adInfo", adInfo)
        })
    }
}
