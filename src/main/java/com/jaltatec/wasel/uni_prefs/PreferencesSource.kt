/*
 * Contract for key-based typed preference storage, where callers pass each value's reflective Type
 * with its key.
 */
package com.jaltatec.wasel.uni_prefs

import java.lang.reflect.Type

interface PreferencesSource {

    operator fun <T> get(key: String, defaultValue: String, type: Type): T?

    fun <T> put(key: String, value: T, type: Type)

    fun clearAll()
}
