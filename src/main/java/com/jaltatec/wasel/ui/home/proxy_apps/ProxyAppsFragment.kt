/*
 * Shows the list of apps whose proxy state can be toggled, without a toolbar or bottom bar.
 * BaseFragmentKt calls initVM to fetch the model and binds it as the layout's viewModel variable.
 * After that, initSetup attaches the adapter and subscribes to the model's list-update and close
 * events.
 */
package com.jaltatec.wasel.ui.home.proxy_apps

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import com.jaltatec.wasel.BR
import com.jaltatec.wasel.R
import com.jaltatec.wasel.databinding.FragmentProxyAppsBinding
import com.jaltatec.wasel.ui.base.BaseFragmentKt
import com.jaltatec.wasel.utils.EventObserver

class ProxyAppsFragment : BaseFragmentKt<FragmentProxyAppsBinding, ProxyAppsViewModel>() {

    private lateinit var proxyAppsViewModel: ProxyAppsViewModel

    override fun getViewModel(): ProxyAppsViewModel = proxyAppsViewModel

    override fun getBindingVariable(): Int = BR.viewModel

    override fun getLayoutId(): Int = R.layout.fragment_proxy_apps

    override fun hasToolbar(): Boolean = false

    override fun hasBottomBar(): Boolean = false

    override fun initVM() {
        // Scoping the model to this fragment keeps it across configuration changes, so its init,
        // which loads the apps, runs once for that scope.
        proxyAppsViewModel = ViewModelProviders.of(this).get(ProxyAppsViewModel::class.java)
    }

    override fun initUI() {

    }

    override fun initSetup() {

        val proxyAppsAdapter = ProxyAppsAdapter(proxyAppsViewModel)
        // The app:items binding adapter casts this adapter to ProxyAppsAdapter, so the list needs
        // it to be a ProxyAppsAdapter.
        viewDataBinding.proxyAppsList.adapter = proxyAppsAdapter
        viewDataBinding.proxyAppsList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not stack duplicates. notifyDataSetChanged rebinds every visible
        // row, whatever the diff callback reports.
        proxyAppsViewModel.updateListEvent.observe(viewLifecycleOwner, EventObserver {
            proxyAppsAdapter.notifyDataSetChanged()
        })

        proxyAppsViewModel.closeClickEvent.observe(viewLifecycleOwner, EventObserver {
            moveBack()
        })
    }

    companion object {
        val TAG: String = "ProxyAppsFragment"

    }
}
