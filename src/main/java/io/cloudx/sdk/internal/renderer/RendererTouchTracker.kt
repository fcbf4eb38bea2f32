package io.cloudx.sdk.internal.renderer

/**
 * Tracks whether the user has touched the renderer surface since the last [reset].
 */
internal class RendererTouchTracker {
    /**
     * Repeated touches leave it true; only reset clears it.
     */
    private var touched: Boolean = false

    /** Record that the user touched the renderer surface. */
    fun recordTouch() { touched = true }

    /** True once a touch has been recorded since the last [reset]. */
    fun wasTouched(): Boolean = touched

    /** Clear the touch flag. */
    fun reset() { touched = false }
}
