/*
 * Handles a failed load for one native ad. It rejects the JS promise with the SDK error code and
 * message, then removes the holder from the module.
 */
package com.melberex

import com.facebook.react.bridge.Promise
import io.cloudx.sdk.CloudXError

internal class NativeAdLoadFailureCallback(
    private val promise: Promise,
    private val module: CloudXModuleImpl,
    private val nativeAdId: String,
) : (CloudXError) -> Unit {
    override fun invoke(error: CloudXError) {
        promise.reject(error.code.code.toString(), error.message)
        module.nativeAdHolders.remove(nativeAdId)
    }
}
