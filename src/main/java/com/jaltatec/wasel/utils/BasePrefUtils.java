/*
 * Base for preference helpers. It opens one private SharedPreferences file, wasel.prefs, on first
 * use, caches it in a static field, and offers typed get and put wrappers over it. Every put
 * builds a fresh editor and calls apply, so the change is visible in memory at once and is written
 * to disk in the background with no failure reported. Reads return the given default when the key
 * is absent.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BasePrefUtils {

    private static SharedPreferences instance;
    public static final String USER_PREFERENCES_FILE = "wasel.prefs";

    /**
     * The Context is used only on the first call; later calls return the cached instance whatever
     * context is passed. The double check keeps two first callers from both opening the file.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (instance == null) {
            synchronized (BasePrefUtils.class) {
                if (instance == null) {
                    instance = context.getSharedPreferences(USER_PREFERENCES_FILE, Context.MODE_PRIVATE);
                }
            }
        }

        return instance;
    }

    /**
     * Removes every key in the file, not only the keys one subclass wrote.
     */
    protected static void clearPrefs(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * A getter for a key stored under a different type throws ClassCastException instead of
     * returning the default.
     */
    protected static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    protected static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    protected static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    protected static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    protected static float getFloat(Context context, String key, float defValue) {
        return getPreferences(context).getFloat(key, defValue);
    }

    protected static void putFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    /**
     * The boolean and string accessors are public, so code outside subclasses can read and write
     * any key; the other typed accessors are protected.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    protected static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
