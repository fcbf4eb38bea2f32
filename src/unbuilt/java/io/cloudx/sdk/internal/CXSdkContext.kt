/*
 * Holds the SDK's loaded config and the services built from it in one immutable value: the four
 * ad-format manager factories, event and metrics telemetry trackers, the adapter privacy
 * forwarder, and three optional services.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * As a data class it offers copy and value equality across all eleven properties. The arbiter,
 * ILRD and Nefta services are nullable, so every use of them needs a null check.
 */
internal data class CXSdkContext(
    val config: Config,
    val bannerManagerFactory: BannerManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val adapterPrivacyForwarder: AdapterPrivacyForwarder,
    val arbiterService: ArbiterService?,
    val ilrdTracker: IlrdTracker?,
    val neftaService: CXNeftaService?,
)
