/*
 * Registers a single native module, RNScreenshotCapture, with React Native and contributes no view
 * managers.
 */
package com.renvedor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNScreenshotCapturePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // Each call builds a fresh module instance bound to the context passed in.
        return Arrays.<NativeModule>asList(
                new RNScreenshotCapture(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty, since this package adds no native UI components.
        return Collections.emptyList();
    }
}
