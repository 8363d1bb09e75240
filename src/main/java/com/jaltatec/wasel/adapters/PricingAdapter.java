/*
 * Lists, in declaration order, the Pricing constants whose isEnabled() is true when the adapter is
 * built; later changes to that flag are not picked up. Each row's view is built by the Pricing
 * constant itself.
 */
package com.jaltatec.wasel.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaltatec.wasel.utils.Pricing;

import java.util.ArrayList;
import java.util.List;

public class PricingAdapter extends BaseAdapter {
    private List<Pricing> mAvailablePricings = new ArrayList<Pricing>();

    public PricingAdapter() {
        for (Pricing pricing : Pricing.values()) {
            if (pricing.isEnabled()) {
                System.out.println("Pricing added - " + pricing.toString());
                mAvailablePricings.add(pricing);
            }
        }

    }

    @Override
    public int getCount() {
        return mAvailablePricings.size();
    }

    @Override
    public Pricing getItem(int position) {
        return mAvailablePricings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are stable only while the list stays fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new view is built for every call.
        return getItem(position).createView(parent);
    }
}
