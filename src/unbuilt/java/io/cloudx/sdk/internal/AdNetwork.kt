/*
 * Converts between AdNetwork values and their string forms: it parses network names into
 * AdNetwork, and builds adapter package prefixes, network SDK package prefixes and bid-request
 * names from it. Each outbound when is an expression with no else branch, so adding a network
 * means extending all three of them and the parser. Every name that toBidRequestString returns
 * parses back to the same network through toAdNetwork.
 */
package io.cloudx.sdk.internal

// TODO consider kotlinx serializable enum for this
internal fun String.toAdNetwork(): AdNetwork {
    // The suffix "_native" is stripped first, so "pangle_native" and "pangle" both give Pangle.
    // Both camelCase and lowercase spellings are accepted for several networks, and "testbidder"
    // maps to CloudX like "cloudx". An unmatched name is wrapped as Unknown with the original
    // receiver, suffix included, so "foo_native" becomes Unknown("foo_native").
    return when (this.removeSuffix("_native")) {
        "digitalTurbine" -> AdNetwork.DigitalTurbine
        "bidMachine" -> AdNetwork.BidMachine
        "loopMe" -> AdNetwork.LoopMe
        "pangle" -> AdNetwork.Pangle
        "pubMatic" -> AdNetwork.PubMatic
        "unityAds" -> AdNetwork.UnityAds
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "testbidder" -> AdNetwork.CloudX
        "mobilefuse" -> AdNetwork.MobileFuse
        "mobileFuse" -> AdNetwork.MobileFuse
        "verve" -> AdNetwork.Verve
        "moloco" -> AdNetwork.Moloco
        "cloudx" -> AdNetwork.CloudX
        "inmobi" -> AdNetwork.InMobi
        "meta" -> AdNetwork.Meta
        "yandex" -> AdNetwork.Yandex
        "mintegral" -> AdNetwork.Mintegral
        "chartboost" -> AdNetwork.Chartboost
        "vungle" -> AdNetwork.Vungle
        "loopme" -> AdNetwork.LoopMe
        "pubmatic" -> AdNetwork.PubMatic
        "magnite" -> AdNetwork.Magnite
        "digitalturbine" -> AdNetwork.DigitalTurbine
        "bidmachine" -> AdNetwork.BidMachine
        else -> AdNetwork.Unknown(this)
    }
}

/**
 * Returns the adapter package root with a trailing dot, for example "io.cloudx.adapter.moloco."
 * for Moloco. The result is null for CloudX and Unknown, so these have no adapter prefix.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? {
    return when (this) {
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.CloudX -> null
        AdNetwork.DigitalTurbine -> "digitalturbine"
        AdNetwork.GoogleWaterfall -> "googlewaterfall"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.Meta -> "meta"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.UnityAds -> "unityads"
        AdNetwork.Verve -> "verve"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        is AdNetwork.Unknown -> null
    }?.let { "io.cloudx.adapter.$it." }
}

/**
 * Returns the network SDK's root package without a trailing dot. Unlike the adapter prefix, CloudX
 * has a value here ("io.cloudx"), and only Unknown yields null.
 */
internal fun AdNetwork.sdkPackagePrefix(): String? {
    return when (this) {
        AdNetwork.BidMachine -> "io.bidmachine"
        AdNetwork.Chartboost -> "com.chartboost.sdk"
        AdNetwork.CloudX -> "io.cloudx"
        AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
        AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"
        AdNetwork.InMobi -> "com.inmobi"
        AdNetwork.LoopMe -> "com.loopme"
        AdNetwork.Magnite -> "com.magnite.sdk"
        AdNetwork.Meta -> "com.facebook.ads"
        AdNetwork.Mintegral -> "com.mbridge.msdk"
        AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
        AdNetwork.Moloco -> "com.moloco.sdk"
        AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
        AdNetwork.PubMatic -> "com.pubmatic.sdk"
        AdNetwork.UnityAds -> "com.unity3d.ads"
        AdNetwork.Verve -> "net.pubnative.lite.sdk"
        AdNetwork.Vungle -> "com.vungle.ads"
        AdNetwork.Yandex -> "com.yandex.mobile.ads"
        is AdNetwork.Unknown -> null
    }
}

/**
 * Casing differs per network: DigitalTurbine, GoogleWaterfall and UnityAds use camelCase, and the
 * rest use lowercase. Unknown passes its own name through unchanged.
 */
internal fun AdNetwork.toBidRequestString(): String {
    return when (this) {
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.CloudX -> "cloudx"
        AdNetwork.DigitalTurbine -> "digitalTurbine"
        AdNetwork.GoogleWaterfall -> "googleWaterfall"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.Meta -> "meta"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.UnityAds -> "unityAds"
        AdNetwork.Verve -> "verve"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        is AdNetwork.Unknown -> name
    }
}
