// Stand-in for the CloudX ad SDK (not the real SDK, which is not rebuilt here): the arbiter's bids,
// configuration and result. CloudX.arbiter picks the winner. See README.md.
package io.cloudx.sdk

class CloudXArbiterBid private constructor(
    internal val platform: Platform,
    internal val revenue: Double,
    internal val extras: Map<String, String>,
) {
    enum class Platform { CLOUDX, LEVELPLAY, PUBMATIC }

    companion object {
        @JvmStatic
        fun cloudX(ad: CloudXAd) = CloudXArbiterBid(Platform.CLOUDX, ad.revenue, ad.adValues)

        @JvmStatic
        fun levelPlay(networkName: String, revenue: Double, precision: String, extras: Map<String, String>) =
            CloudXArbiterBid(Platform.LEVELPLAY, revenue, extras)

        @JvmStatic
        fun pubmatic(price: Double, partnerName: String?, extras: Map<String, String>) =
            CloudXArbiterBid(Platform.PUBMATIC, price, extras)
    }
}

class CloudXArbiterConfiguration private constructor(internal val bids: List<CloudXArbiterBid>) {
    class Builder internal constructor(private val bids: List<CloudXArbiterBid>) {
        fun build() = CloudXArbiterConfiguration(bids)
    }

    companion object {
        @JvmStatic
        fun builder(bids: List<CloudXArbiterBid>) = Builder(bids)
    }
}

class CloudXArbiterResult internal constructor(
    val id: String,
    val platform: CloudXArbiterBid.Platform,
    val bidId: String?,
    val extras: Map<String, String>,
)

interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
