/*
 * Passes privacy settings, context and logger to an adapter, with the SDK version pair attached.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal class PrivacyParamsImpl(
    override val context: Context,
    override val settings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams {
    /**
     * Like the other params classes, these read the shared version constants on each access.
     */
    override val sdkVersion: String get() = SDK_VERSION
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
}
