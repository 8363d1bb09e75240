/*
 * Binds one excluded address to a row that reuses the app-list layout. Its label shows the
 * address, and its icon becomes a delete button whose click goes to the subclass's onItemRemoved.
 */
package com.jaltatec.wasel.ui.home.excluded_routes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;

/**
 * One excluded address in an item_app row: the address as the label, the icon removes it.
 */
public abstract class IpViewHolder extends RecyclerView.ViewHolder {

    private final TextView tvAddress;
    private String ip;

    public IpViewHolder(@NonNull View itemView) {
        super(itemView);
        tvAddress = itemView.findViewById(R.id.tvAppLabel);
        ImageView buttonRemove = itemView.findViewById(R.id.ivAppIcon);
        buttonRemove.setImageResource(android.R.drawable.ic_menu_delete);
        // The field is read at click time, so a recycled row reports the address bound last;
        // before bindData it passes null.
        buttonRemove.setOnClickListener(v -> onItemRemoved(ip));
    }

    public abstract void onItemRemoved(String ip);

    public void bindData(String ip) {
        this.ip = ip;
        tvAddress.setText(ip);
    }
}
