/*
 * Keeps the app list and the proxy selection for the proxy-apps screen, with the selection itself
 * stored by ProxyAppsManager on top of preferences. The LiveData fields mirror that state: items,
 * whether every app counts as checked, and how many are proxied. init builds the manager and fills
 * all three. Each toggle method first changes the manager and then recomputes the values it
 * depends on. One-shot Event values tell the fragment to refresh the list or to close.
 */
package com.jaltatec.wasel.ui.home.proxy_apps

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jaltatec.wasel.App
import com.jaltatec.wasel.managers.ProxyAppsManager
import com.jaltatec.wasel.pojo.app_info.AppInfo
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource
import com.jaltatec.wasel.uni_prefs.PreferencesSource
import com.jaltatec.wasel.utils.Event
import com.jaltatec.wasel.utils.PrefUtils

class ProxyAppsViewModel : ViewModel() {

    /**
     * It is set in initAppsManager, which init calls before anything else reads it.
     */
    private lateinit var proxyAppsManager: ProxyAppsManager

    private val _items = MutableLiveData<List<AppInfo>>()
    val items: LiveData<List<AppInfo>> = _items

    private val _isAllChecked = MutableLiveData(false)
    val isAllChecked: LiveData<Boolean> = _isAllChecked

    private val _checkedCount = MutableLiveData(0)
    val checkedCount: LiveData<Int> = _checkedCount

    private val _updateListEvent = MutableLiveData<Event<Unit>>()
    val updateListEvent: LiveData<Event<Unit>> = _updateListEvent

    private val _closeClickEvent = MutableLiveData<Event<Unit>>()
    val closeClickEvent: LiveData<Event<Unit>> = _closeClickEvent

    private fun initAppsManager() {
        val context = App.getAppContext()
        val preferences = PrefUtils.getPreferences(context)
        val preferencesSource: PreferencesSource = AppPreferencesSource(preferences)
        proxyAppsManager = ProxyAppsManager(context, preferencesSource)
    }

    private fun loadApps() {
        _items.value = proxyAppsManager.getAllApps()
        // The event follows the new list so the fragment rebinds every row even when the diff
        // finds the items unchanged.
        _updateListEvent.value = Event(Unit)
    }

    private fun checkIsAllChecked() {
        val list = proxyAppsManager.getAllApps()
        // Apps with an unknown selection state count as checked
        _isAllChecked.value = list.all { it.isSelected != false }
    }

    private fun updateCheckedCount() {
        // The count comes from the manager's proxy set, not from the items list.
        _checkedCount.value = proxyAppsManager.getProxyAppsSize()
    }

    init {
        initAppsManager()

        loadApps()

        checkIsAllChecked()
        updateCheckedCount()
    }

    fun onAllAppCheckedChanged() {

        // The flipped flag decides between adding and removing all. For example, if one app is
        // unchecked the flag is false, so a tap checks everything.
        _isAllChecked.value = !_isAllChecked.value!!

        if (_isAllChecked.value!!) {
            proxyAppsManager.addAllProxyApp()
        } else {
            proxyAppsManager.removeAllProxyApp()
        }

        // The list is reloaded so rows show the bulk change. isAllChecked is not recomputed here
        // because it was just set directly.
        loadApps()
        updateCheckedCount()
    }

    fun onProxyAppCheckedChanged(item: AppInfo) {

        // The toggle follows the manager's stored state rather than the item's isSelected field.
        if (isAppProxy(item)) {
            proxyAppsManager.removeProxyApp(item)
        } else {
            proxyAppsManager.addProxyApp(item)
        }

        // The list is not reloaded for a single toggle; only the all-checked flag and the count
        // are refreshed from the manager.
        checkIsAllChecked()
        updateCheckedCount()
    }

    private fun isAppProxy(item: AppInfo): Boolean {
        return proxyAppsManager.isAppProxy(item)
    }

    fun onCloseClick() {
        _closeClickEvent.value = Event(Unit)
    }
}
