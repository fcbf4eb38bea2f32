package com.melberex

import android.util.Log
import com.facebook.react.bridge.WritableMap
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.toCloudXError
import java.lang.ref.WeakReference

/**
 * Listens to a native ad loader for one native ad, identified by [nativeAdId], and forwards its
 * load result and events to JS. Kept in `CloudXModuleImpl.nativeAdHolders` until it is removed
 * by [DestroyNativeAdRunnable] or by the load failure callback.
 */
class CloudXNativeAdHolder(
    val nativeAdId: String,
    val adUnitId: String,
    val loader: CloudXNativeAdLoader,
    private val onEvent: (eventName: String, params: WritableMap) -> Unit,
    private var onLoadSuccess: ((WritableMap) -> Unit)? = null,
    private var onLoadFailure: ((CloudXError) -> Unit)? = null,
) : CloudXNativeAdListener, CloudXAdRevenueListener {

    /** The underlying loaded ad, once load has succeeded. */
    var ad: CloudXAd? = null

    /** The view currently rendering this ad, if any. */
    var boundView: WeakReference<CloudXNativeAdView>? = null

    /** Set once the SDK signals this ad has expired. */
    var expired = false
    /**
     * Set once by destroy() and never reset, so later callbacks and repeat destroy calls are
     * ignored.
     */
    var isDestroyed = false
        private set

    /** Set via [markRegistered]. */
    var registered = false
        private set

    /** True once a revenue event has been received for this ad. */
    var impressed = false
        private set

    /**
     * True once OnNativeAdExpiredEvent has been sent to JS for this holder. Guards the emit
     * alone, distinct from [expired], which always flips.
     */
    private var expiredEventEmitted = false

    fun markRegistered() {
        registered = true
    }

    // Load, click, revenue and close callbacks below are ignored once the holder is destroyed.
    override fun onNativeAdLoaded(adView: io.cloudx.sdk.CloudXNativeAdView?, ad: CloudXAd) {
        if (isDestroyed) return
        this.ad = ad
        // Drop both consumed one-shot handlers so a later load can't double-call them.
        val success = onLoadSuccess
        onLoadSuccess = null
        onLoadFailure = null
        // The ad is stored before success fires, so code reacting to the resolved promise can read
        // it.
        success?.invoke(getNativeAdInfo(ad, nativeAdId))
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
        if (isDestroyed) return
        val failure = onLoadFailure
        // Null-out both consumed one-shot handlers, as in onNativeAdLoaded.
        onLoadSuccess = null
        onLoadFailure = null
        failure?.invoke(error)
        // The ad is dead and never used again.
        destroy()
    }

    override fun onNativeAdClicked(ad: CloudXAd) {
        if (isDestroyed) return
        onEvent("OnNativeAdClickedEvent", getNativeAdInfo(ad, nativeAdId))
    }

    /** Marks the ad as impressed and forwards the revenue event to JS. */
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
        if (isDestroyed) return
        // Set before the event so a later expiry leaves this ad alone (see onNativeAdExpired).
        impressed = true
        onEvent("OnNativeAdRevenuePaid", getNativeAdInfo(cloudXAd, nativeAdId))
    }

    /** Fires when the native ad is closed. */
    override fun onNativeAdClosed(ad: CloudXAd) {
        if (isDestroyed) return
        onEvent("OnNativeAdClosedEvent", getNativeAdInfo(ad, nativeAdId))
    }

    /**
     * Marks the ad expired. Unless it already had an impression, emits OnNativeAdExpiredEvent
     * once, detaches any bound view and destroys the ad via the loader.
     */
    override fun onNativeAdExpired(ad: CloudXAd) {
        expired = true
        // An ad that already had an impression stays bound and alive; only the expired flag
        // changes.
        if (impressed) {
            Log.d(TAG, "Native ad $nativeAdId expired after its impression; ignoring.")
            return
        }

        if (!expiredEventEmitted) {
            expiredEventEmitted = true
            onEvent("OnNativeAdExpiredEvent", getNativeAdInfo(ad, nativeAdId))
        }

        // Detach any bound view.
        val bound = boundView?.get()
        // Cleared before notifying the view, so anything the view calls back during the
        // notification sees no binding.
        boundView = null
        bound?.onBoundNativeAdExpired()

        // The ad is expired and never reused — release its resources via the loader.
        loader.destroy(this.ad ?: ad)
        // Cleared so a later destroy() doesn't release the same ad again; it still destroys the
        // loader.
        this.ad = null
    }

    /**
     * Start rendering [newView] with this ad. If another view is currently bound, its rendered
     * ad is cleared first, since the [WeakReference] to it is overwritten below.
     */
    fun bindView(newView: CloudXNativeAdView) {
        val priorView = boundView?.get()
        // Rebinding the same view keeps its rendered ad.
        if (priorView != null && priorView !== newView) {
            priorView.clearRenderedAd()
        }
        // Only a weak reference is kept; a collected view simply reads as unbound.
        boundView = WeakReference(newView)
    }

    /** No-op unless [view] is the currently-bound view. */
    fun unbindView(view: CloudXNativeAdView) {
        // Identity check, so a stale view unbinding after another view took over can't clear the
        // newer binding.
        if (boundView?.get() === view) {
            boundView = null
        }
    }

    /**
     * Destroys the ad via the loader and detaches any bound [CloudXNativeAdView].
     */
    fun destroy() {
        if (isDestroyed) return
        // Set first so callbacks triggered by the teardown below return early and a repeat call is
        // a no-op.
        isDestroyed = true

        // Reject any still-pending load. No-op once load already completed (handlers nulled in
        // onNative*).
        val pendingFailure = onLoadFailure
        onLoadSuccess = null
        onLoadFailure = null
        // A load still in flight is settled as AD_NOT_READY.
        pendingFailure?.invoke(CloudXErrorCode.AD_NOT_READY.toCloudXError("native ad destroyed"))

        // Detach both listeners from the loader.
        loader.setNativeAdListener(null)
        loader.setRevenueListener(null)

        // Detach any bound view.
        val bound = boundView?.get()
        // Cleared before notifying the view, as in onNativeAdExpired.
        boundView = null
        bound?.onBoundNativeAdDestroyed()

        // Destroy the held ad via the loader, then drop our reference.
        ad?.also { loader.destroy(it) }
        ad = null
        // The held ad is released before the loader itself.
        loader.destroy()
    }

    private companion object {
        const val TAG = "CloudXNativeAdHolder"
    }
}

/**
 * Applies placement, custom data and video options to this loader.
 */
fun CloudXNativeAdLoader.applyLoadOptions(
    placement: String?,
    customData: String?,
    disableVideoFullScreen: Boolean,
    startVideoUnmuted: Boolean,
    hideVideoMediaControls: Boolean
) {
    // Every option is set on each call; a null placement or customData is passed through as null.
    setPlacement(placement)
    setCustomData(customData)
    setVideoFullScreenDisabled(disableVideoFullScreen)
    setStartVideoUnmuted(startVideoUnmuted)
    setVideoMediaControlsHidden(hideVideoMediaControls)
}
