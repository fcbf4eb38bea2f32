/*
 * Builds the inline banner adapter for a bid's markup. HTML creatives become an MRAID banner that
 * wraps an MRAID web view; both get one shared link handler, and the web view also gets OMID
 * creative info built from the bid id and advertiser domains. The same telemetry instance goes to
 * the banner and to its web view, so metrics from either reach one sink.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * Factory for creating banner ad view adapters based on creative type.
 */
internal object CloudXRendererAdViewFactory {

    fun create(
        context: Context,
        adm: String,
        adapterListener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
        rendererTelemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXAdViewAdapter {
        logger.d("Creating banner adapter with creativeType=$creativeType")

        return when (creativeType) {
            CreativeType.HTML -> {
                // Created once and handed to both the web view and the banner, so both objects
                // open links through the same instance.
                val externalLinkHandler = ExternalLinkHandlerImpl(context)

                val adViewBanner = MraidBidBanner(
                    adContext = context,
                    placementType = MraidPlacementType.INLINE,
                    adm = adm,
                    adapterListener = adapterListener,
                    webView = MraidWebView(
                        adContext = context,
                        placementType = MraidPlacementType.INLINE,
                        externalLinkHandler = externalLinkHandler,
                        rendererTelemetry = rendererTelemetry,
                        omidCreativeInfo = OmidCreativeInfo(
                            bidId = bidId,
                            contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                        ),
                    ),
                    advertisingIdProvider = advertisingIdProvider,
                    rendererTelemetry = rendererTelemetry,
                    externalLinkHandler = externalLinkHandler,
                )

                adViewBanner
            }

            CreativeType.VAST -> error("VAST banner not yet supported")

        }
    }
}
