/*
 * Resolves data-binding classes for three layouts. A layout resource id is turned into a local
 * constant through INTERNAL_LAYOUT_ID_LOOKUP, and the root view's tag must then match
 * "layout/<name>_0" before the matching binding is constructed. getLayoutId does the reverse
 * lookup from tag to resource id, convertBrIdToString turns BR ids into names, and
 * collectDependencies adds the library's base adapters mapper so its layouts can be resolved too.
 */
package com.jaltatec.wasel;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaltatec.wasel.databinding.FragmentProxyAppsBindingImpl;
import com.jaltatec.wasel.databinding.ItemAppBindingImpl;
import com.jaltatec.wasel.databinding.LayoutAppsItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for an absent key, which marks
   * a layout this mapper does not handle.
   */
  private static final int LAYOUT_FRAGMENTPROXYAPPS = 1;

  private static final int LAYOUT_ITEMAPP = 2;

  private static final int LAYOUT_LAYOUTAPPSITEM = 3;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.jaltatec.wasel.R.layout.fragment_proxy_apps, LAYOUT_FRAGMENTPROXYAPPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.jaltatec.wasel.R.layout.item_app, LAYOUT_ITEMAPP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.jaltatec.wasel.R.layout.layout_apps_item, LAYOUT_LAYOUTAPPSITEM);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout not in the table this yields 0, so the method skips to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A matching layout whose root view has no tag is an error rather than a miss.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTPROXYAPPS: {
          if("layout/fragment_proxy_apps_0".equals(tag)) {
            return new FragmentProxyAppsBindingImpl(component, view);
          }
          // A wrong tag, such as "layout/item_app_0" on the fragment_proxy_apps layout, throws
          // instead of building the wrong binding.
          throw new IllegalArgumentException("The tag for fragment_proxy_apps is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMAPP: {
          if("layout/item_app_0".equals(tag)) {
            return new ItemAppBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_app is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTAPPSITEM: {
          if("layout/layout_apps_item_0".equals(tag)) {
            return new LayoutAppsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_apps_item is invalid. Received: " + tag);
        }
      }
    }
    // Null means no binding was created here for this layout id.
    return null;
  }

  /**
   * None of the three layouts has a multi-root binding, so after the tag check this always returns
   * null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same value as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for an id with no entry, for example 3.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      // Keys and names mirror the constants in BR.
      sKeys.put(0, "_all");
      sKeys.put(1, "item");
      sKeys.put(2, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      // Each key is the exact tag that getDataBinder checks for that layout.
      sKeys.put("layout/fragment_proxy_apps_0", com.jaltatec.wasel.R.layout.fragment_proxy_apps);
      sKeys.put("layout/item_app_0", com.jaltatec.wasel.R.layout.item_app);
      sKeys.put("layout/layout_apps_item_0", com.jaltatec.wasel.R.layout.layout_apps_item);
    }
  }
}
