/*
 * Holds the icon and label views of the item_app layout and the AppInfo they show, and the
 * concrete subclass writes setItem. inflate returns the class DataBindingUtil builds for the
 * layout id, and callers then pass the row's AppInfo to setItem.
 */
package com.jaltatec.wasel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.app_info.AppInfo;

public abstract class ItemAppBinding extends ViewDataBinding {
  public final ImageView ivAppIcon;

  public final TextView tvAppLabel;

  protected AppInfo mItem;

  protected ItemAppBinding(DataBindingComponent component, View root, int localFieldCount) {
    super(component, root, localFieldCount);
    // Both views are found by id once, at construction; a missing id leaves its field null.
    this.ivAppIcon = root.findViewById(R.id.ivAppIcon);
    this.tvAppLabel = root.findViewById(R.id.tvAppLabel);
  }

  public abstract void setItem(AppInfo item);

  public AppInfo getItem() {
    return mItem;
  }

  public static ItemAppBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.item_app, root, attachToRoot);
  }
}
