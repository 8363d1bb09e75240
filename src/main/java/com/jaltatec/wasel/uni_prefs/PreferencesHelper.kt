/*
 * Keeps typed values in SharedPreferences as Gson JSON strings under their keys, and can wipe
 * every stored entry.
 */
package com.jaltatec.wasel.uni_prefs

import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

class PreferencesHelper(private val mPreferences: SharedPreferences) {

    /**
     * Gson parses the default exactly like a stored string, so it must be valid JSON for the given
     * type.
     */
    operator fun <T> get(key: String, defaultValue: String, type: Type): T? {
        return mPreferences.getString(key, defaultValue)?.let {
            Gson().fromJson(it, type) as T?
        }
    }

    fun <T> put(key: String, value: T, type: Type) {
        val json = Gson().toJson(value, type)
        mPreferences.edit().putString(key, json).apply()
    }

    fun clearAll() {
        mPreferences.edit().clear().apply()
    }
}
