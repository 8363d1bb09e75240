/*
 * Copies an AppInfo's icon and label into the item_app views; setItem and setVariable both store
 * the item and call invalidateAll, so the views change on the next binding pass.
 */
package com.jaltatec.wasel.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.jaltatec.wasel.BR;
import com.jaltatec.wasel.pojo.app_info.AppInfo;

/**
 * Binds item_app: an app's icon and label.
 */
public class ItemAppBindingImpl extends ItemAppBinding {

  public ItemAppBindingImpl(DataBindingComponent component, View root) {
    super(component, root, 0);
    root.setTag(null);
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    if (BR.item == variableId) {
      setItem((AppInfo) variable);
      return true;
    }
    // Any id other than item is refused with false, since the layout has no other variable.
    return false;
  }

  @Override
  public void setItem(AppInfo item) {
    this.mItem = item;
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    // With no item the views keep their old content, for example a recycled row's previous app.
    if (mItem != null) {
      ivAppIcon.setImageDrawable(mItem.getAppIcon());
      tvAppLabel.setText(mItem.getAppLabel());
    }
  }
}
