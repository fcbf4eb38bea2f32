/*
 * Carries the context, server extras, test-mode flag, init listener and logger that an adapter
 * receives when it initializes.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams

internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger,
) : CloudXAdapterInitParams {
    /**
     * The version fields come from shared constants on each read rather than from constructor
     * arguments.
     */
    override val sdkVersion: String get() = SDK_VERSION
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
