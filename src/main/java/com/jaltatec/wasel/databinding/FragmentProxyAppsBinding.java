/*
 * Holds the four views of the fragment_proxy_apps layout and its ProxyAppsViewModel variable,
 * while the concrete subclass writes setViewModel and the binding pass. Callers get a binding
 * through inflate, which goes through DataBindingUtil with the layout id and returns the concrete
 * class, then hand it the ViewModel with setViewModel before anything is bound.
 */
package com.jaltatec.wasel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsViewModel;

public abstract class FragmentProxyAppsBinding extends ViewDataBinding {
  public final View buttonClose;

  public final CheckBox cbAllApps;

  public final RecyclerView proxyAppsList;

  public final TextView tvCheckedCount;

  protected ProxyAppsViewModel mViewModel;

  /**
   * Each view is looked up by id once, at construction; a view missing from the inflated layout
   * leaves its field null, and localFieldCount goes to ViewDataBinding unchanged.
   */
  protected FragmentProxyAppsBinding(DataBindingComponent component, View root, int localFieldCount) {
    super(component, root, localFieldCount);
    this.buttonClose = root.findViewById(R.id.buttonClose);
    this.cbAllApps = root.findViewById(R.id.cbAllApps);
    this.proxyAppsList = root.findViewById(R.id.proxyAppsList);
    this.tvCheckedCount = root.findViewById(R.id.tvCheckedCount);
  }

  public abstract void setViewModel(ProxyAppsViewModel viewModel);

  public ProxyAppsViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * attachToRoot false with a parent gives the layout its parent's layout params without adding
   * the view to that parent.
   */
  public static FragmentProxyAppsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_proxy_apps, root, attachToRoot);
  }
}
