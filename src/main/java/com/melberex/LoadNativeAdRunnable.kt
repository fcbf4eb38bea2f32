/*
 * Starts loading one native ad for a JS promise. It checks SDK state and the ad unit id, then
 * creates a loader with the given options and wraps it in a holder keyed by a fresh random id. The
 * holder is set as the loader's listeners, and its callbacks later resolve or reject the promise.
 * A load that throws at start rejects the promise at once.
 */
package com.melberex

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import java.util.UUID

internal class LoadNativeAdRunnable(
    private val promise: Promise,
    private val adUnitId: String,
    private val module: CloudXModuleImpl,
    private val options: ReadableMap,
) : Runnable {
    override fun run() {
        if (!CloudX.isInitialized()) {
            promise.reject(
                CloudXErrorCode.NOT_INITIALIZED.code.toString(),
                "CloudX SDK is not initialized"
            )
            return
        }
        if (adUnitId.isBlank()) {
            promise.reject(
                CloudXErrorCode.INVALID_AD_UNIT.code.toString(),
                "Invalid or empty adUnitId"
            )
            return
        }

        val nativeAdId = UUID.randomUUID().toString()
        val loader = CloudX.createNativeAdLoader(module.reactApplicationContext, adUnitId)
        module.applyNativeAdOptions(loader, options)

        val holder = CloudXNativeAdHolder(
            nativeAdId = nativeAdId,
            adUnitId = adUnitId,
            loader = loader,
            onEvent = NativeAdEventSender(module),
            onLoadSuccess = NativeAdLoadSuccessCallback(nativeAdId, promise),
            onLoadFailure = NativeAdLoadFailureCallback(promise, module, nativeAdId),
        )

        // Stored before the listeners are attached and the load starts, so a callback fired during
        // loadAd can already find the holder by id.
        module.nativeAdHolders[nativeAdId] = holder
        loader.setNativeAdListener(holder)
        loader.setRevenueListener(holder)

        try {
            loader.loadAd()
        } catch (e: Exception) {
            Log.e("CloudX", "loadNativeAd: failed to start load", e)
            promise.reject(
                CloudXErrorCode.INTERNAL_ERROR.code.toString(),
                e.message ?: "Internal error"
            )
            // Dropped from the map and destroyed so no entry outlives a load that never started.
            module.nativeAdHolders.remove(nativeAdId)
            holder.destroy()
        }
    }
}
