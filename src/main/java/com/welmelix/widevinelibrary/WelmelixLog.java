/*
 * Writes messages to the Android debug log under one fixed tag.
 */
package com.welmelix.widevinelibrary;

import android.util.Log;

public class WelmelixLog {
    private static final String LOG_TAG = "welmelix";

    public static void log(String message) {
        Log.d(LOG_TAG, message);
    }
}
