/*
 * Connects the proxy-apps screen to its ProxyAppsViewModel in both directions: clicks on the close
 * button and on the all-apps check go to the ViewModel, and executeBindings copies the item list,
 * the all-checked flag and the selected count into the views. setViewModel and setVariable both
 * end in invalidateAll, so the next binding pass reads all three values again.
 */
package com.jaltatec.wasel.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.jaltatec.wasel.BR;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsBindingsKt;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsViewModel;

/**
 * Binds fragment_proxy_apps: app:items of the list, the "all apps" check, the selected count and
 * the close button.
 */
public class FragmentProxyAppsBindingImpl extends FragmentProxyAppsBinding {

  public FragmentProxyAppsBindingImpl(DataBindingComponent component, View root) {
    super(component, root, 3);
    root.setTag(null);
    // The listeners read mViewModel when the click happens, so a ViewModel set after construction
    // still gets clicks, and clicks before one is set are dropped.
    buttonClose.setOnClickListener(v -> {
      if (mViewModel != null) {
        mViewModel.onCloseClick();
      }
    });
    cbAllApps.setOnClickListener(v -> {
      if (mViewModel != null) {
        mViewModel.onAllAppCheckedChanged();
      }
    });
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    if (BR.viewModel == variableId) {
      setViewModel((ProxyAppsViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(ProxyAppsViewModel viewModel) {
    this.mViewModel = viewModel;
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    ProxyAppsViewModel viewModel = mViewModel;
    // With no ViewModel the whole pass is skipped and the views keep what they showed.
    if (viewModel == null) {
      return;
    }
    ProxyAppsBindingsKt.setItems(proxyAppsList, observe(viewModel.getItems()));
    Boolean allChecked = observe(viewModel.isAllChecked());
    // A null flag leaves the box unchecked and a null count shows as "0", so the views always get
    // a value.
    cbAllApps.setChecked(Boolean.TRUE.equals(allChecked));
    Integer checkedCount = observe(viewModel.getCheckedCount());
    tvCheckedCount.setText(String.valueOf(checkedCount == null ? 0 : checkedCount));
  }
}
