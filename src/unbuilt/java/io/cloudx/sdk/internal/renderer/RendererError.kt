/*
 * Turns a CloudXError whose cause is a RendererError.Exception into the reason, domain and code of
 * a telemetry event, which emitRendererFailure sends through track; any other cause gives null for
 * all three.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError

/**
 * Several categories share one reason; for example, LoadCallFailed, DocumentStartScriptUnsupported
 * and UnrecoverableWebViewError all map to RenderingFailure.
 */
internal fun RendererError.Category.toIosCanonicalReason(): String {
    return when (this) {
        RendererError.Category.LoadCallFailed -> "RenderingFailure"
        RendererError.Category.DocumentStartScriptUnsupported -> "RenderingFailure"
        RendererError.Category.UnrecoverableWebViewError -> "RenderingFailure"
        RendererError.Category.BridgeUnsupported -> "bridge_unsupported"
        RendererError.Category.MainFrameLoadFailed -> "NetworkFailure"
        RendererError.Category.RenderProcessGone -> "webcontent_terminated"
    }
}

internal fun CloudXError.toRendererReason(): String? {
    return (cause as? RendererError.Exception)?.category?.toIosCanonicalReason()
}

internal fun CloudXError.toRendererErrorDomain(): String? {
    // The domain is the full class name of the exception's own cause, not of the exception itself.
    return (cause as? RendererError.Exception)?.cause?.javaClass?.name
}

internal fun CloudXError.toRendererErrorCode(): Int? {
    return (cause as? RendererError.Exception)?.errorCode
}

internal fun RendererTelemetry.emitRendererFailure(
    error: CloudXError,
    nonCrashMetricName: String,
    nonCrashFallbackReason: String,
) {
    val category = (error.cause as? RendererError.Exception)?.category
    val crashed = category == RendererError.Category.RenderProcessGone
    val metricName = if (crashed) RendererMetricName.WEBVIEW_CRASH else nonCrashMetricName
    // If the cause is not a RendererError.Exception, crashed is false, so the reason becomes
    // nonCrashFallbackReason and the domain and code are null.
    val reason = error.toRendererReason() ?: if (crashed) "webcontent_terminated" else nonCrashFallbackReason

    track(
        metricName = metricName,
        reason = reason,
        errorDomain = error.toRendererErrorDomain(),
        errorCode = error.toRendererErrorCode(),
    )
}
