/*
 * Opens the CloudX mediation debugger. The promise resolves false if the SDK is not initialized
 * and true after the call.
 */
package com.melberex

import com.facebook.react.bridge.Promise
import io.cloudx.sdk.CloudX

class ShowMediationDebuggerRunnable(
    private val promise: Promise,
    private val module: CloudXModuleImpl
) : Runnable {
    override fun run() {
        if (!CloudX.isInitialized()) {
            promise.resolve(false)
            return
        }

        val activity = module.maybeGetCurrentActivity()
        // Uses the application context when there is no current activity.
        CloudX.showMediationDebugger(activity ?: module.reactApplicationContext)

        promise.resolve(true)
    }

}
