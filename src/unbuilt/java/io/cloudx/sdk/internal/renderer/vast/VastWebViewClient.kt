/*
 * Turns WebView callbacks into two one-way flags, one stored error, and telemetry for the VAST
 * harness. A finished page sets isPageLoaded, while a main-frame load error or a lost render
 * process stores a CloudXError and then sets hasUnrecoverableError. Nothing in this class sets
 * either flag back to false. Subresource failures, including HTTP errors other than 416, are only
 * logged and tracked. The hosting view suspends until either flag becomes true and then reads
 * lastLoadError, so the error must be written before the flag.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WebView client for the VAST harness pages. Resource requests are served by
 * [VastMediaRequestHandler]; load state is exposed as flows.
 *
 * Main-frame navigation is denied unless an end-card navigation handler is set,
 * the URL is an allowed external URL, the user touched the view and the handler
 * opens it.
 */
class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
) : WebViewClient() {

    // Until set, every main-frame navigation is denied.
    var endCardNavigationHandler: ((String) -> Boolean)? = null

    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Null until a main-frame error or a render-process loss. A waiter that sees
     * hasUnrecoverableError while this is still null has to supply its own error.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * Every request passes through the handler, whether it is for the main frame or for media. A
     * null return lets WebView load the request normally.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = mediaRequestHandler.handle(request)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false for subframe navigations lets WebView perform them without any of the
        // checks below.
        if (!request.isForMainFrame) return false
        val handler = endCardNavigationHandler
        if (handler == null) {
            // No end-card handler yet: deny without counting a blocked click.
            denyNavigation(reason = "disallowed_scheme", countClickBlock = false)
            return true
        }
        // A null result means the URL cannot be opened externally. That counts as a blocked click,
        // under the same reason as the no-handler case.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
        if (externalUrl == null) {
            denyNavigation(reason = "disallowed_scheme", countClickBlock = true)
            return true
        }
        // A card must not programmatically click itself open.
        if (!touchTracker.wasTouched()) {
            denyNavigation(reason = "user_activation_required", countClickBlock = true)
            return true
        }
        // Every path from here returns true, so even a URL the handler opens successfully never
        // loads inside this WebView.
        if (!handler(externalUrl)) {
            denyNavigation(reason = "external_open_failed", countClickBlock = true)
        }
        return true
    }

    /**
     * Every call records a navigation-denied event. Only calls with countClickBlock set also
     * record a blocked click.
     */
    private fun denyNavigation(reason: String, countClickBlock: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason)
        if (countClickBlock) {
            rendererTelemetry.track("renderer_click_blocked", reason)
        }
    }

    /**
     * The legacy callback carries no frame or touch information, so it denies every navigation
     * without consulting the end-card handler.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    /**
     * Any finished page sets the flag, including the end card loaded into the same instance,
     * because nothing here resets it.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        logger.d("onPageFinished")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        handleLoadError(
            description = error.description.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // The legacy callback has no request object, so its error is treated as a main-frame
        // failure with no error code, which makes it fatal.
        handleLoadError(description = description, isMainFrame = true)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // HTTP errors on the main frame are ignored here and never set the unrecoverable flag.
        if (request.isForMainFrame) return
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            // Range probe answer; kept out of failure telemetry.
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            operation = "renderer_media_load_failure",
            publicCode = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The error is stored before the flag so that a collector woken by the flag already sees
        // this value.
        _lastLoadError.value = RendererError.RenderProcessGone(componentName = "VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        // Returning true tells WebView that the app handled the loss, so the app process is not
        // killed. The view is destroyed because this instance can no longer be used.
        destroyUnusableWebView()
        return true
    }

    private fun handleLoadError(description: String, isMainFrame: Boolean, errorCode: Int? = null) {
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                componentName = "VastWebView",
                underlying = description,
                failingUrl = "(vast harness)",
                errorCode = errorCode,
            ).toCloudXError()
            // Same order as in onRenderProcessGone: store the error first, then set the flag.
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            logger.e("VAST media subresource failed to load: $description")
            // Subresource failures are not fatal, so the page can still finish and report loaded.
            rendererTelemetry.track(
                operation = "renderer_media_load_failure",
                publicCode = "android.webkit",
                errorCode = errorCode,
            )
        }
    }

    private companion object {
        // Range probe answer, kept out of failure telemetry.
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
