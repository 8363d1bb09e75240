/*
 * Shows the excluded IP strings held by ExcludedIpsManager in a RecyclerView and lets each row
 * remove its own entry. The list is read from the manager when the adapter is built. dataChanged
 * reads the whole list again and redraws every row. A removal goes through the manager first, so
 * the adapter never edits its list directly.
 */
package com.jaltatec.wasel.ui.home.excluded_routes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.managers.ExcludedIpsManager;

import java.util.List;

public class IpAdapter extends RecyclerView.Adapter<IpViewHolder> {

    private List<String> data;
    private final ExcludedIpsManager mExcludedIpsManager;

    IpAdapter(ExcludedIpsManager excludedIpsManager) {
        mExcludedIpsManager = excludedIpsManager;
        data = mExcludedIpsManager.getAllExcludedIps();
    }

    public void dataChanged() {
        data = mExcludedIpsManager.getAllExcludedIps();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public IpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new IpViewHolder(view) {
            @Override
            public void onItemRemoved(String ip) {
                mExcludedIpsManager.removeExcludedIp(ip);
                // Reading the list again after a removal keeps the row count equal to what the
                // manager now holds.
                IpAdapter.this.dataChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull IpViewHolder holder, int position) {
        holder.bindData(data.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the string hash, so equal IPs share an id; RecyclerView uses them only
        // when stable ids are turned on.
        return data.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
