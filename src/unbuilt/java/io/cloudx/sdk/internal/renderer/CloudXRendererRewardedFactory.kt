/*
 * Builds the rewarded adapter for a bid by creative type, following the same branching as the
 * interstitial factory but also passing a CloudXReward into either result. HTML markup becomes an
 * MRAID rewarded ad on an MRAID web view in INTERSTITIAL placement. VAST markup becomes a VAST
 * rewarded ad whose web view is built from context and telemetry alone. Each call creates its own
 * link handler, OMID creative info and TimeProviderService, while the telemetry instance passed in
 * is shared by the adapter and its web view.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Factory for creating rewarded adapters based on creative type.
 */
internal object CloudXRendererRewardedFactory {

    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")

        return when (creativeType) {
            CreativeType.HTML -> {
                MraidBidRewarded(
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
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                )
            }

            CreativeType.VAST -> {
                VastBidRewarded(
                    adContext = context,
                    vastXml = adm,
                    webView = VastWebView(context, rendererTelemetry),
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = TimeProviderService(),
                )
            }
        }
    }
}
