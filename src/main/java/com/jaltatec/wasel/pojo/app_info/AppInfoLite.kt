/*
 * Holds the label, package name and selection flag that ProxyAppsManager saves for each app.
 */
package com.jaltatec.wasel.pojo.app_info

class AppInfoLite(appLabel: String, pkgName: String, isSelected: Boolean) {
    var appLabel: String = appLabel
    var pkgName: String = pkgName
    var isSelected: Boolean = true

    init {
        this.isSelected = isSelected
    }
}
