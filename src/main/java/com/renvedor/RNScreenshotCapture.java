/*
 * Registers a native module named RNScreenshotCapture with React Native. The class declares only
 * its name, so JavaScript gets no methods from it.
 */
package com.renvedor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNScreenshotCapture extends ReactContextBaseJavaModule {
    public static final String NAME = "RNScreenshotCapture";

    public RNScreenshotCapture(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
