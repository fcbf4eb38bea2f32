package io.cloudx.sdk.internal.renderer.vast

/** Values substituted into macros when expanding tracker URLs. */
data class VastMacroValues(
    val contentPlayheadMs: Long?,
    val assetUri: String?,
    val errorCode: Int?,
)
