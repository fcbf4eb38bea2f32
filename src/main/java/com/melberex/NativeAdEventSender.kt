/*
 * Adapts the module's React Native event sender to the holder's onEvent function type, passing
 * name and payload unchanged.
 */
package com.melberex

import com.facebook.react.bridge.WritableMap

/** Forwards native ad events to JS. */
internal class NativeAdEventSender(
    private val module: CloudXModuleImpl,
) : (String, WritableMap) -> Unit {
    override fun invoke(eventName: String, payload: WritableMap) {
        module.sendReactNativeEvent(eventName, payload)
    }
}
