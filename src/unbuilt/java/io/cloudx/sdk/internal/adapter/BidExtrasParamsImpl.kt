/*
 * Holds what an adapter needs to supply bid extras for one ad unit and format, plus the SDK
 * version pair.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams

internal class BidExtrasParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val listener: CloudXAdapterBidExtrasListener,
    override val logger: CloudXLogger,
) : CloudXAdapterBidExtrasParams {
    /**
     * Both version values are read from shared constants through getters, so callers never set
     * them and no instance stores a copy.
     */
    override val sdkVersion: String get() = SDK_VERSION
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
