/*
 * Implements PreferencesSource over one SharedPreferences instance by handing each read, write and
 * clear to a new PreferencesHelper, which stores values as Gson JSON strings.
 */
package com.jaltatec.wasel.uni_prefs

import android.content.SharedPreferences
import java.lang.reflect.Type

class AppPreferencesSource(private val mPreferences: SharedPreferences) : PreferencesSource {

    override fun <T> get(key: String, defaultValue: String, type: Type): T? =
        PreferencesHelper(mPreferences).get(key, defaultValue, type)

    override fun <T> put(key: String, value: T, type: Type) {
        PreferencesHelper(mPreferences).put(key, value, type)
    }

    override fun clearAll() {
        PreferencesHelper(mPreferences).clearAll()
    }
}
