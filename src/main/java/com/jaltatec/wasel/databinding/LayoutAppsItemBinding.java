/*
 * Holds the check box, icon and label of the layout_apps_item row along with two variables: the
 * row's AppInfo and the ProxyAppsViewModel that owns the selection. The concrete subclass writes
 * both setters. Callers inflate through DataBindingUtil and then set both variables, because a
 * click on the row needs both of them.
 */
package com.jaltatec.wasel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsViewModel;

public abstract class LayoutAppsItemBinding extends ViewDataBinding {
  public final CheckBox cbApp;

  public final ImageView ivAppIcon;

  public final TextView tvAppLabel;

  protected AppInfo mItem;

  protected ProxyAppsViewModel mViewModel;

  /**
   * Views are looked up by id once, at construction; a missing id leaves its field null.
   */
  protected LayoutAppsItemBinding(DataBindingComponent component, View root, int localFieldCount) {
    super(component, root, localFieldCount);
    this.cbApp = root.findViewById(R.id.cbApp);
    this.ivAppIcon = root.findViewById(R.id.ivAppIcon);
    this.tvAppLabel = root.findViewById(R.id.tvAppLabel);
  }

  public abstract void setItem(AppInfo item);

  public abstract void setViewModel(ProxyAppsViewModel viewModel);

  public AppInfo getItem() {
    return mItem;
  }

  public ProxyAppsViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * The concrete binding comes from DataBindingUtil, picked by the layout_apps_item id.
   */
  public static LayoutAppsItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.layout_apps_item, root, attachToRoot);
  }
}
