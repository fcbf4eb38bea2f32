/*
 * Builds the parameter objects that ad network adapters receive for init, bid extras, privacy,
 * loading, showing and each ad format. Each create method passes its arguments unchanged into a
 * matching Impl class and adds a logger. SDK-level calls get a logger scoped by the component
 * string alone. Ad-format calls get one scoped by both the component and the ad unit id. The
 * object keeps no state, so its methods can be called in any order.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

/**
 * Creates adapter params with a qualified [CloudXLogger].
 *
 * Adapters consume a ready logger via the params' `logger` property, while the SDK remains
 * responsible for decorating it.
 *
 * Prefer:
 * - [CXLogger.forComponent] for SDK-level wiring (init, bid extras, privacy).
 * - [CXLogger.forAdUnit] for ad-unit scoped objects (ad view, interstitial, rewarded, native).
 */
internal object AdapterParamsFactory {

    /**
     * Init params carry the server extras and the test-mode flag. The logger is keyed only by
     * component because no ad unit id is supplied at init.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String,
    ): CloudXAdapterInitParams = InitParamsImpl(
        context = context,
        serverExtras = serverExtras,
        testMode = testMode,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * An adUnitId is passed here, but the logger is still built with forComponent, so it is scoped
     * by component only, unlike the ad-format methods below.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        listener: CloudXAdapterBidExtrasListener,
        component: String,
    ): CloudXAdapterBidExtrasParams = BidExtrasParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adFormat = adFormat,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * Privacy params hold only the context, the settings and a component-scoped logger, with no ad
     * unit or listener.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String,
    ): CloudXAdapterPrivacyParams = PrivacyParamsImpl(
        context = context,
        settings = settings,
        logger = CXLogger.forComponent(component),
    )

    /**
     * The caller's adViewSize is stored under the Impl's adSize property. The logger is built from
     * both component and adUnitId through forAdUnit.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String,
    ): CloudXAdViewAdapterParams = AdViewParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        adSize = adViewSize,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Interstitial params hold the same load inputs as ad view params (adm, server extras, local
     * extras) but have no size.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXInterstitialAdapterListener,
        component: String,
    ): CloudXInterstitialAdapterParams = InterstitialParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Rewarded params are the interstitial fields plus the reward, which is passed through as
     * given.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String,
    ): CloudXRewardedAdapterParams = RewardedParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        reward = reward,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * LoadParamsImpl is referenced without being constructed, so every call returns the same
     * instance and carries no per-load data.
     */
    fun createLoadParams(): CloudXAdapterLoadParams = LoadParamsImpl

    /**
     * Each call wraps the given Activity in a new ShowParamsImpl, and no logger is attached.
     */
    fun createShowParams(activity: Activity): CloudXAdapterShowParams = ShowParamsImpl(activity)

    /**
     * Native params take the same inputs as interstitial params, with a native listener and an
     * ad-unit-scoped logger.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
        component: String,
    ): CloudXNativeAdAdapterParams = NativeParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )
}
