package com.jaltatec.wasel.pojo.app_info

import android.graphics.drawable.Drawable

/**
 * An installed launcher app as the per-app VPN screen shows it; AppInfoLite is its stored form.
 */
class AppInfo {
    var appLabel: String = ""
    var pkgName: String = ""
    var appIcon: Drawable? = null
    /**
     * New instances start selected, and appIcon starts null until set.
     */
    var isSelected: Boolean = true
}
