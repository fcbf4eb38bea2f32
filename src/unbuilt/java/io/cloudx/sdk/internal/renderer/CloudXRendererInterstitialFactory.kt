/*
 * Picks the full-screen interstitial adapter for a bid by creative type. HTML markup goes to an
 * MRAID interstitial on an MRAID web view in INTERSTITIAL placement, and VAST markup goes to a
 * VAST interstitial on a VAST web view. Both paths build OMID creative info from the bid id and
 * advertiser domains, share the one telemetry instance with their web view, and get a fresh
 * TimeProviderService. The player config is optional: the HTML path uses only its close delay,
 * while the VAST path receives the whole config.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Factory for creating interstitial adapters based on creative type.
 */
internal object CloudXRendererInterstitialFactory {

    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")

        return when (creativeType) {
            CreativeType.HTML -> {
                MraidBidInterstitial(
                    adContext = context,
                    adm = adm,
                    webView = MraidWebView(
                        adContext = context,
                        placementType = MraidPlacementType.INTERSTITIAL,
                        externalLinkHandler = ExternalLinkHandlerImpl(context),
                        rendererTelemetry = rendererTelemetry,
                        omidCreativeInfo = OmidCreativeInfo(
                            bidId = bidId,
                            contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                        ),
                    ),
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                )
            }

            CreativeType.VAST -> {
                VastBidInterstitial(
                    adContext = context,
                    adm = adm,
                    webView = VastWebView(context, rendererTelemetry),
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = TimeProviderService(),
                )
            }
        }
    }
}
