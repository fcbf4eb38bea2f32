// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): native ads. The
// loader serves a plain test creative and binds it into the binder's layout. See README.md.
package io.cloudx.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

interface CloudXNativeAdListener {
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onNativeAdClicked(ad: CloudXAd)
    fun onNativeAdClosed(ad: CloudXAd)
    fun onNativeAdExpired(ad: CloudXAd)
}

/** The test creative: its texts name its ad unit, its icon and media are solid colours. */
class CloudXNativeAd internal constructor(context: Context, adUnitId: String, private val loader: CloudXNativeAdLoader) {
    class Image(val uri: Uri?, val drawable: Drawable?)

    internal lateinit var ad: CloudXAd
    val title: String? = "Test ad for $adUnitId"
    val advertiser: String? = "CloudX stand-in"
    val body: String? = "A test creative served for the ad unit $adUnitId."
    val callToAction: String? = "Open"
    val starRating: Double? = 4.5
    val mediaContentAspectRatio: Float = 16f / 9f
    val icon: Image? = Image(
        null,
        BitmapDrawable(context.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF43A047.toInt()) }),
    )
    val optionsView: View? = null
    val mediaView: View? = View(context).apply { setBackgroundColor(0xFF1E88E5.toInt()) }
    val isVideoContent: Boolean = false
    val videoDuration: Float = 0f
    val isExpired: Boolean = false

    /** Makes [views] click targets and counts the impression; false when given no views. */
    fun prepareForInteraction(views: List<View>, container: ViewGroup): Boolean {
        if (views.isEmpty()) return false
        registerClicks(views)
        loader.impression(ad)
        return true
    }

    internal fun registerClicks(views: List<View>) {
        views.forEach { it.setOnClickListener { loader.clicked(ad) } }
    }
}

class CloudXNativeAdViewBinder private constructor(
    internal val layoutRes: Int,
    internal val titleTextViewId: Int,
    internal val bodyTextViewId: Int,
    internal val callToActionButtonId: Int,
    internal val iconImageViewId: Int,
    internal val advertiserTextViewId: Int,
    internal val mediaContentViewGroupId: Int,
) {
    class Builder(private val layoutRes: Int) {
        private var titleTextViewId = View.NO_ID
        private var bodyTextViewId = View.NO_ID
        private var callToActionButtonId = View.NO_ID
        private var iconImageViewId = View.NO_ID
        private var advertiserTextViewId = View.NO_ID
        private var mediaContentViewGroupId = View.NO_ID

        fun setTitleTextViewId(id: Int) = apply { titleTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        // This stand-in puts no options or rating into the template.
        fun setOptionsContentViewGroupId(id: Int) = this
        fun setStarRatingContentViewGroupId(id: Int) = this

        fun build() = CloudXNativeAdViewBinder(
            layoutRes, titleTextViewId, bodyTextViewId, callToActionButtonId, iconImageViewId, advertiserTextViewId,
            mediaContentViewGroupId,
        )
    }
}

/** The view a native ad is bound into: the binder's layout, its texts, icon and media set from the ad. */
class CloudXNativeAdView(context: Context, private val binder: CloudXNativeAdViewBinder) : FrameLayout(context) {
    internal fun bind(nativeAd: CloudXNativeAd) {
        if (childCount == 0) LayoutInflater.from(context).inflate(binder.layoutRes, this, true)
        val texts = mapOf(
            binder.titleTextViewId to nativeAd.title,
            binder.bodyTextViewId to nativeAd.body,
            binder.callToActionButtonId to nativeAd.callToAction,
            binder.advertiserTextViewId to nativeAd.advertiser,
        )
        texts.forEach { (id, text) -> findViewById<TextView>(id)?.text = text }
        val iconView = findViewById<ImageView>(binder.iconImageViewId)
        iconView?.setImageDrawable(nativeAd.icon?.drawable)
        nativeAd.mediaView?.let { media ->
            (media.parent as? ViewGroup)?.removeView(media)
            findViewById<ViewGroup>(binder.mediaContentViewGroupId)?.addView(media, MATCH_PARENT, MATCH_PARENT)
        }
        nativeAd.registerClicks(texts.keys.mapNotNull { findViewById<View>(it) } + listOfNotNull(iconView))
    }
}

class CloudXNativeAdLoader internal constructor(private val context: Context, private val adUnitId: String) {
    private var listener: CloudXNativeAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    internal var placement: String? = null
    internal var customData: String? = null
    internal var videoFullScreenDisabled = false
    internal var startVideoUnmuted = false
    internal var videoMediaControlsHidden = false
    internal val extraParameters = mutableMapOf<String, Any?>()
    internal val localExtraParameters = mutableMapOf<String, Any?>()
    internal var destroyed = false

    fun setNativeAdListener(listener: CloudXNativeAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    fun setPlacement(placement: String?) {
        this.placement = placement
    }

    fun setCustomData(customData: String?) {
        this.customData = customData
    }

    fun setVideoFullScreenDisabled(disabled: Boolean) {
        videoFullScreenDisabled = disabled
    }

    fun setStartVideoUnmuted(unmuted: Boolean) {
        startVideoUnmuted = unmuted
    }

    fun setVideoMediaControlsHidden(hidden: Boolean) {
        videoMediaControlsHidden = hidden
    }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        if (value == null) localExtraParameters.remove(key) else localExtraParameters[key] = value
    }

    /** Loads an ad for the app to render itself: onNativeAdLoaded(null, ad). */
    fun loadAd() = load(null)

    /** Loads an ad and binds it into [view]; the bound ad counts its impression. */
    fun loadAd(view: CloudXNativeAdView) = load(view)

    private fun load(view: CloudXNativeAdView?) {
        mainThread.post {
            if (destroyed) return@post
            val error = CloudX.requestError(adUnitId)
            if (error != null) {
                listener?.onNativeAdLoadFailed(adUnitId, error)
                return@post
            }
            val nativeAd = CloudXNativeAd(context, adUnitId, this)
            val ad = StandInAd(adUnitId, CloudXAdFormat.NATIVE, placement, customData, extraParameters.toMap(), nativeAd)
            nativeAd.ad = ad
            view?.bind(nativeAd)
            listener?.onNativeAdLoaded(view, ad)
            if (view != null) impression(ad)
        }
    }

    /** Binds a loaded [ad] into [view] and counts its impression. */
    fun render(view: CloudXNativeAdView, ad: CloudXAd) {
        val nativeAd = ad.nativeAd ?: return
        view.bind(nativeAd)
        impression(ad)
    }

    fun destroy(ad: CloudXAd) {
        ad.nativeAd?.mediaView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    fun destroy() {
        destroyed = true
        listener = null
        revenueListener = null
    }

    internal fun impression(ad: CloudXAd) {
        if (!destroyed) revenueListener?.onAdRevenuePaid(ad)
    }

    internal fun clicked(ad: CloudXAd) {
        if (!destroyed) listener?.onNativeAdClicked(ad)
    }
}
