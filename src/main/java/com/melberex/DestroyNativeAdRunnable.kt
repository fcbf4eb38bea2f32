/*
 * Removes the holder registered under nativeAdId from the module and destroys it; blank or unknown
 * ids do nothing.
 */
package com.melberex

import kotlin.text.isBlank

internal class DestroyNativeAdRunnable(
    private val nativeAdId: String,
    private val module: CloudXModuleImpl,
) : Runnable {

    override fun run() {
        if (nativeAdId.isBlank()) return
        val holder = module.nativeAdHolders.remove(nativeAdId) ?: return
        holder.destroy()
    }
}
