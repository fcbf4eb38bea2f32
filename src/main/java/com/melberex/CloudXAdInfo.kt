package com.melberex

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

import java.io.ByteArrayOutputStream

import org.json.JSONObject

/**
 * Returns a WritableMap containing ad information.
 *
 * @param ad The CloudXAd object
 * @return The WritableMap containing the ad information
 */
fun getAdInfo(ad: CloudXAd): WritableMap =
    Arguments.createMap().apply {
        putString("adUnitId", ad.adUnitId)
        putString("adFormat", ad.adFormat.name)
        putString("networkName", ad.networkName)
        // Null becomes an empty string, so these keys always hold a string.
        putString("networkPlacement", ad.networkPlacement ?: "") // can be null
        putString("placement", ad.placement ?: "") // can be null
        putString("creativeId", ad.creativeId ?: "") // can be null
        putDouble("revenue", ad.revenue)
        putMap("adValues", ad.adValues.toWritableMap())
    }

/**
 * Builds the native ad metadata; the icon is embedded as a Base64 PNG only when it has no URI.
 */
fun nativeAdMetadataJsonObject(nativeAd: CloudXNativeAd): JSONObject {
    // The icon is embedded only when it has no URI and its drawable is a BitmapDrawable. In every
    // other case this is null and no imageSource is written.
    val iconBitmapBase64: String? =
        nativeAd.icon
            ?.takeIf { it.uri == null }
            ?.drawable
            ?.let { it as? BitmapDrawable }
            ?.bitmap
            ?.let { bitmapToBase64Png(it) }

    return JSONObject().apply {
        // JSONObject.NULL keeps the key with a null value, whereas putting a plain null would drop
        // the key from the object.
        put("title", nativeAd.title ?: JSONObject.NULL)
        put("advertiser", nativeAd.advertiser ?: JSONObject.NULL)
        put("body", nativeAd.body ?: JSONObject.NULL)
        put("callToAction", nativeAd.callToAction ?: JSONObject.NULL)
        // Unlike the text fields, starRating is left out entirely when null.
        nativeAd.starRating?.let { put("starRating", it) }

        // A ratio of zero or below is treated as unknown and omitted.
        if (nativeAd.mediaContentAspectRatio > 0f) {
            put("mediaContentAspectRatio", nativeAd.mediaContentAspectRatio)
        }
        put("isIconImageAvailable", nativeAd.icon != null)
        put("isOptionsViewAvailable", nativeAd.optionsView != null)
        put("isMediaViewAvailable", nativeAd.mediaView != null)

        nativeAd.icon?.let { icon ->
            icon.uri?.let { uri -> put("url", uri.toString()) }
            // At most one of url and imageSource is set.
            if (icon.uri == null && iconBitmapBase64 != null) {
                put("imageSource", iconBitmapBase64)
            }
        }
        put("isVideoContent", nativeAd.isVideoContent)
        put("videoDuration", nativeAd.videoDuration)
        put("isExpired", nativeAd.isExpired)
    }
}

/**
 * JSON string form of the same metadata as [getNativeAdInfo]'s `nativeAd` map.
 */
fun nativeAdMetadataJson(nativeAd: CloudXNativeAd): String = nativeAdMetadataJsonObject(nativeAd).toString()

/**
 * RN bridge [WritableMap] equivalent to [nativeAdMetadataJson].
 */
fun nativeAdMetadataMap(nativeAd: CloudXNativeAd): WritableMap {
    val metadata = nativeAdMetadataJsonObject(nativeAd)
    return Arguments.createMap().apply {
        val keys = metadata.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // This check must come before get(), which returns JSONObject.NULL. That value would
            // otherwise reach the else branch and become the string "null".
            if (metadata.isNull(key)) {
                putNull(key)
                continue
            }
            // Ints, longs and floats are widened to double because the bridge map carries one
            // numeric type. Any other value is stringified.
            when (val value = metadata.get(key)) {
                is Boolean -> putBoolean(key, value)
                is Double -> putDouble(key, value)
                is Number -> putDouble(key, value.toDouble())
                is String -> putString(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}

/**
 * Returns a WritableMap containing ad information.
 *
 * @param ad The CloudXAd object
 * @param nativeAdId The nativeAdId
 * @return The WritableMap containing the ad information
 */
fun getNativeAdInfo(
    ad: CloudXAd,
    nativeAdId: String? = null,
): WritableMap =
    getAdInfo(ad).apply {
        // The nativeAd key is present only when the ad carries a native ad, and nativeAdId only
        // when a non-null id is passed.
        ad.nativeAd?.let { putMap("nativeAd", nativeAdMetadataMap(it)) }
        nativeAdId?.let { putString("nativeAdId", it) }
    }

/**
 * Scales the bitmap down to at most 96px on its longer side and encodes it as a Base64 PNG.
 * Returns null if encoding runs out of memory.
 */
fun bitmapToBase64Png(bitmap: Bitmap): String? {
    val maxDim = 96
    val scaled =
        if (bitmap.width > maxDim || bitmap.height > maxDim) {
            // For example, a 400x200 bitmap gives a ratio of 0.24 and becomes 96x48. Sizes
            // truncate toward zero.
            val ratio = maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true,
            )
        } else {
            bitmap
        }
    return try {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 is ignored.
        scaled.compress(Bitmap.CompressFormat.PNG, 100, baos)
        // NO_WRAP keeps the result on one line with no line breaks.
        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    } catch (e: OutOfMemoryError) {
        null
    }
}

/**
 * Converts a Map<String, String> to a WritableMap.
 *
 * @return The WritableMap containing the key-value pairs
 */
fun Map<String, String>.toWritableMap(): WritableMap =
    Arguments.createMap().apply {
        forEach { (key, value) ->
            putString(key, value) // Put each key-value pair into the WritableMap
        }
    }

/**
 * Returns a WritableMap containing information about an ad load failure.
 *
 * @param adUnitId The ID of the ad unit
 * @param error The CloudXError object
 * @return The WritableMap containing the ad load failure information
 */
fun getAdLoadFailedInfo(
    adUnitId: String,
    error: CloudXError,
): WritableMap =
    Arguments.createMap().apply {
        putString("adUnitId", adUnitId)
        putInt("code", error.code.code)
        putString("message", error.message)
    }

/**
 * Returns a WritableMap containing information about an ad display failure.
 *
 * @param ad The CloudXAd object
 * @param error The CloudXError object
 * @return The WritableMap containing the ad display failure information
 */
fun getAdDisplayFailedInfo(
    ad: CloudXAd,
    error: CloudXError,
): WritableMap =
    getAdInfo(ad).apply {
        putInt("code", error.code.code)
        putString("message", error.message)
    }

/**
 * Use this overload when no CloudXAd is available. It produces the same keys as the load-failure
 * map.
 */
fun getAdDisplayFailedInfo(
    adUnitId: String,
    error: CloudXError,
): WritableMap =
    Arguments.createMap().apply {
        putString("adUnitId", adUnitId)
        putInt("code", error.code.code)
        putString("message", error.message)
    }

fun getNoActivityDisplayFailedInfo(adUnitId: String): WritableMap =
    Arguments.createMap().apply {
        putString("adUnitId", adUnitId)
        // The code -1 is set here rather than taken from a CloudXError code.
        putInt("code", -1)
        putString("message", "No activity available to show the ad from")
    }
