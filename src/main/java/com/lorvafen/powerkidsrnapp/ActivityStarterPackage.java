/*
 * Gives React Native one native module, a new ActivityStarterModule built on the given context,
 * and no view managers. The host calls createNativeModules and createViewManagers when it collects
 * the app's packages.
 */
package com.lorvafen.powerkidsrnapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Listed among the app's React Native packages, it registers ActivityStarterModule.
 */
public class ActivityStarterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds a fresh module on each call. singletonList returns an unmodifiable one-element
        // list.
        return Collections.singletonList(new ActivityStarterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
