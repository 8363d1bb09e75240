/*
 * Builds a list of launchable installed apps, sorted by display name and leaving out this app,
 * with each one selected by default. It then applies the selection flags saved in preferences on
 * top of that list. A saved entry and an installed app match only when both the package name and
 * the label are equal. Every change flips flags in memory and writes the whole list back as label,
 * package and flag triples. getAllApps and getProxyApps apply the saved state again on each call,
 * updating the same AppInfo objects.
 */
package com.jaltatec.wasel.managers

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import com.google.gson.internal.LinkedTreeMap
import com.jaltatec.wasel.pojo.app_info.AppInfo
import com.jaltatec.wasel.pojo.app_info.AppInfoLite
import com.jaltatec.wasel.uni_prefs.PreferencesSource
import com.jaltatec.wasel.utils.Settings

import java.util.Collections

class ProxyAppsManager(
    private val ctx: Context,
    private val prefs: PreferencesSource
) {
    private var proxyAppInfo = mutableListOf<AppInfo>()

    companion object {
        private const val PROXY_APPS = "PROXY_APPS"
    }

    init {
        this.fillProxyAppsList()
        // The read only updates entries that already exist, so the list must be filled before it
        // runs.
        this.readProxyAppsList()
    }

    private fun fillProxyAppsList() {

        val pm = ctx.packageManager

        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        // An app with several launcher activities yields one entry per activity, all with the same
        // package.
        val resolvedApps = pm.queryIntentActivities(mainIntent, 0)
        Collections.sort(resolvedApps, ResolveInfo.DisplayNameComparator(pm))

        // An exception partway through keeps the apps already added and skips the rest.
        try {
            for (app in resolvedApps) {

                val pkgName = app.activityInfo.packageName
                val label = app.loadLabel(pm).toString()
                val icon = app.loadIcon(pm)

                val appInfo = AppInfo()
                appInfo.appLabel = label
                appInfo.pkgName = pkgName
                appInfo.appIcon = icon
                // An app with no saved entry counts as selected, so only a saved false turns an
                // app off.
                appInfo.isSelected = true

                if (appInfo.pkgName != Settings.getApplicationId()) {
                    this.proxyAppInfo.add(appInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Applies the saved selection state to the installed apps that match by package and label
    @Suppress("UNCHECKED_CAST")
    private fun readProxyAppsList(): MutableList<AppInfo> {
        // The cast expects each saved element as a generic map rather than an AppInfo, so each one
        // is converted by hand.
        val list =
            prefs.get(PROXY_APPS, "", MutableList::class.java) as MutableList<LinkedTreeMap<*, *>>?
        try {
            if (list?.isNotEmpty() == true) {
                for (i in 0 until list.size) {
                    // A malformed entry is skipped on its own and does not stop the remaining
                    // entries.
                    try {
                        val appInfo: AppInfo = mapLinkedTreeMapToItem(list[i])
                        val foundedApp = this.proxyAppInfo.firstOrNull {
                            it.pkgName == appInfo.pkgName && it.appLabel == appInfo.appLabel
                        }
                        // Saved entries for apps that are no longer installed are ignored, and the
                        // next write drops them because it stores only the current list.
                        foundedApp?.isSelected = appInfo.isSelected
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this.proxyAppInfo
    }

    private fun writeProxyAppsList() {
        try {
            val list = mutableListOf<AppInfoLite>()
            this.proxyAppInfo.forEach {
                list.add(AppInfoLite(it.appLabel, it.pkgName, it.isSelected))
            }
            prefs.put(PROXY_APPS, list, MutableList::class.java)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getAllApps(): MutableList<AppInfo> {
        return this.readProxyAppsList()
    }

    fun getProxyApps(): MutableList<AppInfo> {
        // The new list holds the same AppInfo objects, so changing them also changes this
        // manager's state.
        return this.readProxyAppsList().filter { it.isSelected }.toMutableList()
    }

    fun getProxyAppsSize(): Int {
        // Counts the in-memory flags without reading the stored state again.
        return this.proxyAppInfo.filter { it.isSelected }.toMutableList().size
    }

    /**
     * Every entry matching both package and label is selected; if nothing matches, the unchanged
     * list is still written.
     */
    fun addProxyApp(item: AppInfo) {
        this.proxyAppInfo.forEach {
            if (it.pkgName == item.pkgName && it.appLabel == item.appLabel) {
                it.isSelected = true
            }
        }
        this.writeProxyAppsList()
    }

    fun removeProxyApp(item: AppInfo) {
        this.proxyAppInfo.forEach {
            if (it.pkgName == item.pkgName && it.appLabel == item.appLabel) {
                it.isSelected = false
            }
        }
        this.writeProxyAppsList()
    }

    /**
     * Returns the flag of the first match, or false when no installed entry matches.
     */
    fun isAppProxy(item: AppInfo): Boolean {
        this.proxyAppInfo.forEach {
            if (it.pkgName == item.pkgName && it.appLabel == item.appLabel) {
                return it.isSelected
            }
        }
        return false
    }

    fun addAllProxyApp() {
        this.proxyAppInfo.forEach {
            it.isSelected = true
        }
        this.writeProxyAppsList()
    }

    fun removeAllProxyApp() {
        this.proxyAppInfo.forEach {
            it.isSelected = false
        }
        this.writeProxyAppsList()
    }

    /**
     * The casts throw if a key is missing or has a different type, and readProxyAppsList catches
     * this for each entry.
     */
    private fun mapLinkedTreeMapToItem(treeMap: LinkedTreeMap<*, *>): AppInfo {
        val appInfo = AppInfo()
        appInfo.appLabel = treeMap["appLabel"] as String
        appInfo.pkgName = treeMap["pkgName"] as String
        appInfo.isSelected = treeMap["isSelected"] as Boolean
        return appInfo
    }
}
