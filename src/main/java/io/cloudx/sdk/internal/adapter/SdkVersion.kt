/*
 * The version name is the value that getVersion resolves in the module tests.
 */
package io.cloudx.sdk.internal.adapter

/**
 * Both constants are written by hand, so change them together.
 */
internal const val SDK_VERSION = "4.1.5"
internal const val SDK_VERSION_CODE = 4001005
