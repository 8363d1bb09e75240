/*
 * Keeps a list of excluded IP strings in memory and mirrors it to the preferences store under a
 * single key. The list is loaded once at construction, and each add or remove changes it and then
 * writes the whole list back. getAllExcludedIps returns the live list itself, so a caller that
 * changes it directly skips the write.
 */
package com.jaltatec.wasel.managers

import com.jaltatec.wasel.uni_prefs.PreferencesSource

class ExcludedIpsManager(
    private val prefs: PreferencesSource
) {
    private var excludedIpsList = mutableListOf<String>()

    companion object {
        private const val EXCLUDED_IPS = "EXCLUDED_IPS"
    }

    init {
        readExcludedIpsList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun readExcludedIpsList() {

        val list = prefs.get(EXCLUDED_IPS, "", MutableList::class.java) as MutableList<String>?

        try {
            // A missing or empty stored value leaves the list as it is, which is empty at
            // construction.
            if (list?.isNotEmpty() == true) {
                excludedIpsList.clear()
                excludedIpsList.addAll(list)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun writeExcludedIpsList() {

        try {
            prefs.put(EXCLUDED_IPS, excludedIpsList, MutableList::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getAllExcludedIps(): MutableList<String> {
        return excludedIpsList
    }

    /**
     * Duplicates are accepted; remove drops only the first matching entry.
     */
    fun addExcludedIp(item: String) {
        excludedIpsList.add(item)
        this.writeExcludedIpsList()
    }

    fun removeExcludedIp(item: String) {
        excludedIpsList.remove(item)
        this.writeExcludedIpsList()
    }

}
