package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Renderer WebView for VAST video ads.
 *
 * A single [BaseWebView] instance backs both the content (video playback is
 * driven through the `window.__cloudxVast` JavaScript control surface) and the
 * end card (loaded into the same instance).
 *
 * Media requests are served by [VastMediaRequestHandler]; ad-page navigation is
 * blocked unless an end-card handler accepts it; playback events reach the SDK
 * only through the origin-gated addWebMessageListener bridge.
 */
class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
) : BaseWebView(context) {

    private val logger: CloudXLogger = CXLogger.forComponent("VastWebView")

    companion object {
        const val TAG = "VastWebView"

        /** Synthetic path under the app-assets host:`https://appassets.androidplatform.net/cloudx-vast/<name>`. */
        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        fun mediaUrlFor(file: File): String = "https://appassets.androidplatform.net$MEDIA_PATH_PREFIX${file.name}"
    }

    override val omidFlushDelayMs: Long = 3000L

    private val touchTracker = RendererTouchTracker()
    /**
     * The client calls destroy when the render process is gone. destroy is idempotent, so the
     * owner can still call it afterwards.
     */
    private val webViewClientImpl = VastWebViewClient(
        logger = logger,
        mediaRequestHandler = VastMediaRequestHandler(File(context.cacheDir, "cloudx_vast")),
        destroyUnusableWebView = ::destroy,
        rendererTelemetry = rendererTelemetry,
        touchTracker = touchTracker,
    )

    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    private var isDestroyed = false

    init {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.setSupportZoom(false)
        settings.setJavaScriptEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(false)
        settings.setDomStorageEnabled(true)
        // File and content access are off. Media is reached only through the app-assets URLs that
        // VastMediaRequestHandler serves.
        settings.setAllowFileAccess(false)
        settings.setAllowContentAccess(false)
        // Lets startVideo, which runs through JavaScript without a user gesture, begin playback.
        settings.setMediaPlaybackRequiresUserGesture(false)
        setBackgroundColor(Color.BLACK)
        installRendererTouchTracking(touchTracker)

        webViewClient = webViewClientImpl
        // Starts hidden.
        visibility = View.GONE
    }

    /** Clearing the handler makes future main-frame navigations deny. */
    fun setEndCardNavigationHandler(handler: ((String) -> Boolean)?) {
        if (handler != null) {
            // Installing a handler clears earlier touches, so only a touch after this point
            // permits end-card navigation in VastWebViewClient.
            touchTracker.reset()
        }
        webViewClientImpl.endCardNavigationHandler = handler
    }

    fun isBridgeSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /** Origin-gated bridge; only ever attached to the app-assets host. */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: VastBridge): Boolean {
        // When false, no playback events will arrive, and the caller must handle that.
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }
        // Only pages from the app-assets origin can post to CloudXVASTBridge. The name is what the
        // page script calls.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXVASTBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            // Don't trust just the origin claim: ignore non-main-frame (subframe) injections.
            if (!isMainFrame) {
                logger.w("Ignoring VAST bridge message from subframe")
                return@addWebMessageListener
            }
            // Messages without data are dropped.
            message.data?.let(bridge::postMessage)
        }
        return true
    }

    /**
     * Loads the content HTML and suspends until the page has finished loading
     * or has failed.
     *
     * @param html VAST harness HTML.
     */
    @SuppressLint("SetJavaScriptEnabled")
    suspend fun loadVideoHtml(html: String): CXResult<Unit> = withContext(Dispatchers.Main) {
        // CancellationException is rethrown as-is; other failures map to LoadCallFailed.
        try {
            loadDataWithDefaultBaseUrl(html)
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation still propagates.
            throw cause
        } catch (cause: Exception) {
            logger.e("Failed to load VAST harness HTML: $cause")
            return@withContext RendererError.LoadCallFailed(
                componentName = TAG,
                cause = cause,
            ).toCloudXError().toFailure()
        }

        // Suspends until one of the two flags turns true. If both are true, success wins.
        val termination = combine(
            isPageLoaded,
            hasUnrecoverableError,
        ) { isLoaded, hasFatal -> isLoaded to hasFatal }
            .first { (isLoaded, hasFatal) -> isLoaded || hasFatal }

        when {
            // With no stored error, a generic UnrecoverableWebViewError is returned.
            termination.first -> Unit.toSuccess()
            else -> (lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError(
                    componentName = TAG,
                ).toCloudXError()).toFailure()
        }
    }

    /**
     * Swaps the end-card HTML into the same instance. Returns immediately.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadEndCardHtml(html: String) {
        // No-op after destroy.
        if (isDestroyed) return
        loadDataWithDefaultBaseUrl(html)
    }

    /**
     * The existence check makes this a no-op when the page defines no __cloudxVast, such as on the
     * end card.
     */
    fun startVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")

    fun pauseVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")

    fun resumeVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")

    /**
     * The Boolean is interpolated as the JavaScript literal true or false.
     */
    fun setVideoMuted(muted: Boolean) =
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")

    private fun runJavaScript(js: String) {
        // Skips script calls after destroy.
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    override fun destroy() {
        // Repeated calls, for example from the renderer-gone path and the owner, reach
        // super.destroy only once.
        if (isDestroyed) return
        isDestroyed = true
        super.destroy()
    }
}
