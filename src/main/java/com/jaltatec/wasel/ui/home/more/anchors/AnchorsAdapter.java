/*
 * Shows saved anchor servers as rows, each with its address, a make-default button and a delete
 * button. setData replaces the whole list and redraws it. Row taps become OnActionListener
 * callbacks that carry the position, the server and an action code, and the adapter never changes
 * its own data. Addresses are shortened by mask, and any address that matches a default anchor
 * after the same shortening is half-hidden by maskIp.
 */
package com.jaltatec.wasel.ui.home.more.anchors;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.RootServer;

import java.util.ArrayList;
import java.util.List;

public class AnchorsAdapter extends RecyclerView.Adapter<AnchorsAdapter.Holder> {

    /**
     * Text that replaces the hidden leading half of an address matching a default anchor.
     */
    private static final CharSequence MASK = "#*.*";
    private final List<RootServer> servers = new ArrayList<>();
    private OnActionListener onActionListener;
    /**
     * The loop in maskIpIfNeeded reads this without a null check, so it must be set before the
     * first row is bound.
     */
    private String[] mDefaultAnchors;

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setDefaultAnchors(String[] anchors) {
        this.mDefaultAnchors = anchors;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * shown until setData is called again.
     */
    public void setData(List<RootServer> servers) {
        this.servers.clear();
        this.servers.addAll(servers);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(servers.get(position));
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    /**
     * Both tap handlers drop the event when no listener is set or when the holder has no adapter
     * position.
     */
    private void deleteAnchor(int position) {
        if (onActionListener != null && position != RecyclerView.NO_POSITION) {
            onActionListener.onAction(position, servers.get(position), OnActionListener.ACTION_DELETE);
        }
    }

    private void changeDefault(int position) {
        if (onActionListener != null && position != RecyclerView.NO_POSITION) {
            onActionListener.onAction(position, servers.get(position), OnActionListener.ACTION_PRIMARY);
        }
    }

    /**
     * Action codes passed as the third argument of onAction.
     */
    public interface OnActionListener {
        int ACTION_PRIMARY = 0;
        int ACTION_DELETE = 1;

        void onAction(int position, RootServer server, int action);
    }

    class Holder extends RecyclerView.ViewHolder {
        /**
         * These initializers run after the super constructor, so itemView is already the inflated
         * row.
         */
        private ImageView buttonDefault = itemView.findViewById(R.id.buttonDefault);
        private ImageView buttonDelete = itemView.findViewById(R.id.buttonDelete);
        private TextView tvName = itemView.findViewById(R.id.tvName);

        Holder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_anchor, parent, false));
            // getAdapterPosition can be NO_POSITION (-1) during a layout change; such a tap is
            // ignored.
            buttonDefault.setOnClickListener(v -> changeDefault(getAdapterPosition()));
            buttonDelete.setOnClickListener(v -> deleteAnchor(getAdapterPosition()));
        }

        void bind(RootServer server) {
            tvName.setText(maskIpIfNeeded(server.getAddress()));
            // Both branches set a colour because holders are recycled and would otherwise keep the
            // colour of an earlier row.
            if (getAdapterPosition() == 0) {
                tvName.setTextColor(ContextCompat.getColor(tvName.getContext(), R.color.anchorTextColor));
            } else {
                tvName.setTextColor(ContextCompat.getColor(tvName.getContext(), R.color.anchorTextColorSecondary));
            }
            // INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
            // same whether or not the server is primary.
            buttonDefault.setVisibility(server.isPrimary() ? View.INVISIBLE : View.VISIBLE);
        }

        private SpannableStringBuilder maskIpIfNeeded(String address) {
            String masked = mask(address);
            for (String defaultAnchor : mDefaultAnchors) {
                if (mask(defaultAnchor).equals(masked)) {
                    return maskIp(masked);
                }
            }
            return new SpannableStringBuilder(masked);
        }

        private String mask(String address) {
            String key = address;
            key = key.replace("www.", "");
            key = key.replace("https://", "");
            key = key.replace("http://", "");
            key = key.replace(".amazonaws.com", "");
            key = key.replace(".amazon.com", "");
            key = key.replace(".amazon", "");
            int lastSlash = key.lastIndexOf("/");
            if (lastSlash != -1) {
                int nextSlashIndex = lastSlash + 1;
                // When the slash is the last character, the slash itself is dropped, so
                // example.org/ becomes example.org******.
                String afterMasking = nextSlashIndex < key.length() ? key.substring(0, nextSlashIndex) : key.substring(0, lastSlash);
                return afterMasking + "******";
            } else {
                return key;
            }
        }

        // Replaces the first half of the address with the mask
        private SpannableStringBuilder maskIp(String address) {
            String start = address.substring(0, (int) Math.ceil(address.length() / 2.0));
            return new SpannableStringBuilder(address.replace(start, MASK));
        }
    }
}
