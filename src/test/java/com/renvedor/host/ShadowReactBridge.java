/*
 * Robolectric shadow whose empty staticInit replaces ReactBridge's, so using ReactBridge loads no
 * native library.
 */
package com.renvedor.host;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's bridge loads its native libraries here; the JVM has none to load. */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
}
