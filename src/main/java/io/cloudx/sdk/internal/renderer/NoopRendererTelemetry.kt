/*
 * Accepts every renderer metric and discards it, recording nothing anywhere.
 */
package io.cloudx.sdk.internal.renderer

internal object NoopRendererTelemetry : RendererTelemetry {
    override fun track(metricName: String, reason: String?, errorDomain: String?, errorCode: Int?) = Unit
}
