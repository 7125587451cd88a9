/*
 * Reads and writes single values in the app's default preferences by key, with the overload chosen
 * by the value's Java type; every set is stored before it returns.
 */
package ir.dralevel.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get and set over the app's default SharedPreferences.
 */
public class PreferenceManager {
    private final SharedPreferences prefs;

    public PreferenceManager(Context context) {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Read a key with the overload that wrote it, because a stored value of another type makes the
     * getter throw. A literal 0 picks the int overload and 0f the float one.
     */
    public boolean get(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public float get(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void set(String key, boolean value) {
        // commit writes synchronously, so the value is stored by the time set returns; each call
        // opens its own editor.
        prefs.edit().putBoolean(key, value).commit();
    }

    public void set(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void set(String key, float value) {
        prefs.edit().putFloat(key, value).commit();
    }

    public void set(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
