/*
 * Provides a base fragment that inflates a data-binding layout, binds a view model to it and ties
 * the binding to the view's lifecycle. In onCreateView, initVM runs first, then the layout is
 * inflated, the model from getViewModel is set as the binding variable, and initUI runs. initSetup
 * runs later, in onActivityCreated, once the binding is ready to be read.
 */
package com.jaltatec.wasel.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import com.jaltatec.wasel.ui.home.BaseFragment

abstract class BaseFragmentKt<VDB: ViewDataBinding, VM: ViewModel>: BaseFragment() {

    private var _viewDataBinding: VDB? = null

    /**
     * Throws if read before onCreateView has stored the inflated binding.
     */
    protected val viewDataBinding get() = _viewDataBinding ?: throw UninitializedPropertyAccessException("viewDataBinding")

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initSetup()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // This must come before setVariable: ProxyAppsFragment's getViewModel reads a lateinit
        // property that initVM sets, so calling it earlier would throw.
        initVM()

        _viewDataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        viewDataBinding.setVariable(getBindingVariable(), getViewModel())
        // Using the view's lifecycle means LiveData bound in the layout stops updating when the
        // view is destroyed, even if the fragment itself lives on.
        viewDataBinding.lifecycleOwner = this.viewLifecycleOwner

        initUI()

        return viewDataBinding.root
    }

    abstract fun getViewModel(): VM

    protected abstract fun getBindingVariable(): Int

    abstract fun getLayoutId(): Int

    abstract fun initVM()

    abstract fun initUI()

    abstract fun initSetup()

    open fun onBackPressed(): Boolean = false

}
