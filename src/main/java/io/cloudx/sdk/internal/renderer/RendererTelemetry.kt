package io.cloudx.sdk.internal.renderer

/** Platform-agnostic telemetry surface for renderer lifecycle tracking. */
internal interface RendererTelemetry {
    /**
     * Only metricName is required; renderer failures also pass reason, domain and code.
     */
    fun track(
        metricName: String,
        reason: String? = null,
        errorDomain: String? = null,
        errorCode: Int? = null,
    )
}
