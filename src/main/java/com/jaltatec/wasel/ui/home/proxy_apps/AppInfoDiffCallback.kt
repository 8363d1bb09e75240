/*
 * Tells a list diff that two AppInfo rows are the same app when their package names match, and
 * that a row needs rebinding when its label or selection changed.
 */
package com.jaltatec.wasel.ui.home.proxy_apps

import androidx.recyclerview.widget.DiffUtil
import com.jaltatec.wasel.pojo.app_info.AppInfo

class AppInfoDiffCallback : DiffUtil.ItemCallback<AppInfo>() {

    override fun areItemsTheSame(oldItem: AppInfo, newItem: AppInfo): Boolean =
        oldItem.pkgName == newItem.pkgName

    override fun areContentsTheSame(oldItem: AppInfo, newItem: AppInfo): Boolean =
        oldItem.appLabel == newItem.appLabel && oldItem.isSelected == newItem.isSelected
}
