/*
 * Binds one app row. executeBindings copies the icon, the label and the selected flag from the
 * AppInfo, and a click on the row or on its check box asks the ViewModel to toggle that app. Both
 * setters store their value and call invalidateAll, so item and ViewModel can be set in either
 * order.
 */
package com.jaltatec.wasel.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.jaltatec.wasel.BR;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsViewModel;

/**
 * Binds one row of layout_apps_item: icon, label and selection; a click on the row or its check
 * toggles the app through the ViewModel.
 */
public class LayoutAppsItemBindingImpl extends LayoutAppsItemBinding {

  public LayoutAppsItemBindingImpl(DataBindingComponent component, View root) {
    super(component, root, 0);
    root.setTag(null);
    // One listener serves the row and the box, and it does nothing until both item and ViewModel
    // are set. After the ViewModel call it sets the box from the item again, so the box shows the
    // state the ViewModel left rather than the one the click itself toggled.
    View.OnClickListener toggle = v -> {
      if (mViewModel != null && mItem != null) {
        mViewModel.onProxyAppCheckedChanged(mItem);
        cbApp.setChecked(mItem.isSelected());
      }
    };
    root.setOnClickListener(toggle);
    cbApp.setOnClickListener(toggle);
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    if (BR.item == variableId) {
      setItem((AppInfo) variable);
    } else if (BR.viewModel == variableId) {
      setViewModel((ProxyAppsViewModel) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void setItem(AppInfo item) {
    this.mItem = item;
    invalidateAll();
  }

  @Override
  public void setViewModel(ProxyAppsViewModel viewModel) {
    this.mViewModel = viewModel;
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    AppInfo item = mItem;
    if (item == null) {
      return;
    }
    ivAppIcon.setImageDrawable(item.getAppIcon());
    tvAppLabel.setText(item.getAppLabel());
    // The box follows the item on each pass, so a recycled row shows the new app's selection.
    cbApp.setChecked(item.isSelected());
  }
}
