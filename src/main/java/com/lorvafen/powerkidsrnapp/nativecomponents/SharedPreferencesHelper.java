/*
 * Wraps one private preference file named "RGV", so every instance created from any context of the
 * app reads and writes the same data. One editor is created in the constructor and reused by all
 * writes. The put methods apply asynchronously, while clearPreferences and remove commit
 * synchronously.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context) {
        this.sharedPreferences = context.getSharedPreferences("RGV", Context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
    }

    /**
     * The argument is ignored, and the same file is returned whatever is passed.
     */
    public SharedPreferences getSharedPreference(String str){
        return this.sharedPreferences;
    }

    public void putString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        this.editor.putBoolean(key, value);
        this.editor.apply();
    }

    public void putInt(String key, int value) {
        this.editor.putInt(key, value);
        this.editor.apply();
    }

    public String getString(String key, String defaultValue) {
        // Removes one double quote at the start and one at the end, each independently, so a value
        // stored with surrounding quotes comes back without them. The default must be non-null
        // when the key may be missing, because replaceAll is called on the result.
        return this.sharedPreferences.getString(key, defaultValue).replaceAll("^\"|\"$", "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return this.sharedPreferences.getInt(key, defaultValue);
    }

    public void clearPreferences() {
        this.editor.clear();
        this.editor.commit();
    }

    public void remove(String key) {
        this.editor.remove(key);
        this.editor.commit();
    }
}
