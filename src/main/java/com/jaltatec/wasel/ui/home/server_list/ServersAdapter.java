/*
 * Backs the server list, with a placeholder "fastest" entry that setData inserts at position 0 on
 * every update. The selection lives in two fields, lastServerName and isFastestServer, first read
 * from PrefUtils. A row click goes from Holder to toggleClick, which either reports a locked
 * server, or moves the selection, saves it to preferences, redraws the old and new rows and
 * notifies OnServerSelectListener. bind draws each row from those same two fields, so the
 * highlight follows them.
 */
package com.jaltatec.wasel.ui.home.server_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.Holder> {
    /**
     * The adapter's own list: setData clears and refills it, so the caller's list is never
     * changed.
     */
    private List<Server> servers = new ArrayList<>();

    private String lastServerName;
    private boolean isFastestServer;
    private ServersAdapter.OnServerSelectListener onServerSelectListener;

    public ServersAdapter() {
        lastServerName = PrefUtils.getSelectedServer(App.getAppContext());
        isFastestServer = PrefUtils.isFastest(App.getAppContext());
    }

    public void setOnServerSelectListener(OnServerSelectListener onServerSelectListener) {
        this.onServerSelectListener = onServerSelectListener;
    }

    public OnServerSelectListener getOnServerSelectListener() {
        return onServerSelectListener;
    }

    /**
     * Searches a copy of the list, including the placeholder at position 0. It matches with
     * contains, not equality: for the name "Paris", the first of "Paris 1" or "Paris 2" in list
     * order is returned.
     */
    public int findPosition(String serverName) {
        if (servers.isEmpty()) {
            return RecyclerView.NO_POSITION;
        }

        List<Server> buf = new ArrayList<>(servers);
        for (int i = 0; i < buf.size(); i++) {
            if (buf.get(i).getName().contains(serverName)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    public void setData(List<Server> servers) {
        // lastServerName is re-read from preferences on each update, while isFastestServer keeps
        // its in-memory value.
        lastServerName = PrefUtils.getSelectedServer(App.getAppContext());

        this.servers.clear();
        this.servers.addAll(servers);
        // Inserted after copying, so every real server shifts down by one. A caller list of 5
        // servers gives 6 rows, with the first real server at position 1.
        this.servers.add(0, fastestServer());

        notifyDataSetChanged();
    }

    private Server fastestServer() {
        Server server = new Server();
        server.setName("fastest");

        return server;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(servers.get(position) , position == 0);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    /**
     * Finds the row currently drawn as selected so it can be redrawn when the selection moves. It
     * returns NO_POSITION when the saved name matches no row.
     */
    private int findCurrentPosition() {
        if (isFastestServer) {
            return 0;
        }
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getName().equals(lastServerName)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    private void toggleClick(int position) {
        // NO_POSITION while a data update has not been laid out yet.
        if (servers.isEmpty() || position == RecyclerView.NO_POSITION) {
            return;
        }

        Server server = servers.get(position);

        // A free user tapping a server whose private value is 1 only triggers onLockedClick;
        // selection and preferences stay unchanged.
        if (PrefUtils.isFree(App.getAppContext()) && server.getPrivateValue() == 1) {
            if (getOnServerSelectListener() != null) {
                getOnServerSelectListener().onLockedClick();
            }

            return;
        }

        // Captured before the selection fields change, so the row that was selected can still be
        // found.
        final int currentPosition = findCurrentPosition();
        // Evaluated as (row 0 and fastest off) or (name differs) or (fastest on). Tapping the
        // already selected server "A" does nothing. Tapping any row while fastest is active always
        // passes and reports a selection.
        if (position == 0 && !isFastestServer || !server.getName().equals(lastServerName) || isFastestServer) {
            //process fastest item click
            if (position == 0) {
                isFastestServer = true;
                lastServerName = "";
            } else {
                isFastestServer = false;
                lastServerName = server.getName();
                //reset fastest server
                PrefUtils.setFastestServer(App.getAppContext(), "");
            }
            // Saved so a new adapter restores the selection. For the fastest entry the saved name
            // is empty, and the address and country come from the placeholder, on which only the
            // name was set.
            PrefUtils.setIsFastest(App.getAppContext(), isFastestServer);
            PrefUtils.setSelectedServer(App.getAppContext(), lastServerName);
            PrefUtils.setLastServerName(App.getAppContext(), lastServerName);
            PrefUtils.setLastServerAddress(App.getAppContext(), server.getAddress());
            PrefUtils.setLastServerCountryCode(App.getAppContext(), server.getCountryCode());
            notifyItemChanged(currentPosition);
            notifyItemChanged(position);
            if (getOnServerSelectListener() != null) {
                getOnServerSelectListener().onServerSelected();
            }
        }

    }

    /**
     * Both the background and the state icon call toggleClick with the holder's current adapter
     * position, not the position it was bound at.
     */
    class Holder extends RecyclerView.ViewHolder {
        private ImageView flagImage;
        private ImageView lockView;
        private ImageView stateView;
        private TextView tvServerName;
        private TextView tvServerPing;
        private View bgView;

        Holder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_server, parent, false));
            flagImage = itemView.findViewById(R.id.flagImage);
            lockView = itemView.findViewById(R.id.lockView);
            stateView = itemView.findViewById(R.id.stateView);
            tvServerName = itemView.findViewById(R.id.tvServerName);
            tvServerPing = itemView.findViewById(R.id.tvServerPing);
            bgView = itemView.findViewById(R.id.bgView);
            //click listeners
            bgView.setOnClickListener(view -> toggleClick(getAdapterPosition()));
            stateView.setOnClickListener(view -> toggleClick(getAdapterPosition()));
        }

        void bind(Server server, boolean firstPosition) {
            // The lock shows only for free users on servers whose private value is 1. INVISIBLE
            // rather than GONE keeps every row's layout the same.
            boolean isFree = PrefUtils.isFree(App.getAppContext());
            if (isFree) {
                if (server.getPrivateValue() == 1) {
                    lockView.setVisibility(View.VISIBLE);
                } else {
                    lockView.setVisibility(View.INVISIBLE);
                }
            } else {
                lockView.setVisibility(View.INVISIBLE);
            }
            if (firstPosition) {
                //show fastest
                flagImage.setImageResource(R.drawable.ic_server_fastest);
                tvServerName.setText(tvServerName.getContext().getString(R.string.fastest_server));
                tvServerPing.setVisibility(View.GONE);
            } else {
                // The flag is looked up at runtime by drawable name: country code "DE" becomes
                // "drawable/de". Locale.ROOT keeps the lowercasing independent of the device
                // language.
                int resId = flagImage.getContext().getResources().getIdentifier("drawable/" + server.getCountryCode().toLowerCase(Locale.ROOT), null, flagImage.getContext().getPackageName());
                flagImage.setImageResource(resId);
                tvServerName.setText(server.getName());
                tvServerPing.setVisibility(View.VISIBLE);

                tvServerPing.setText(server.getPing() + " ms");

                // Example: ping 80 is green, 150 orange and 250 red. Integer.MAX_VALUE blanks the
                // text instead of colouring it.
                if (server.getPing() < 100) {
                    tvServerPing.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorGreen));
                } else if (server.getPing() < 200) {
                    tvServerPing.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorOrange));
                } else if (server.getPing() == Integer.MAX_VALUE) {
                    tvServerPing.setText("");
                } else {
                    tvServerPing.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorRed));
                }
            }
            // A real server with the saved name is highlighted only while fastest is off. Row 0 is
            // highlighted only while fastest is on.
            if (server.getName().equals(lastServerName) && !isFastestServer ||
                    firstPosition && isFastestServer) {
                //show selected
                stateView.setImageResource(R.drawable.ic_server_button_selected);
                bgView.setBackgroundResource(R.color.serverSelectedBg);
            } else {
                bgView.setBackgroundResource(R.color.serverBg);
                //show enabled
                if (server.getPrivateValue() == 1 && isFree) {
                    stateView.setImageResource(R.drawable.ic_server_button_disabled);
                } else {
                    stateView.setImageResource(R.drawable.ic_server_button_enabled);
                }

            }
        }
    }

    /**
     * onServerSelected fires after the new selection has been saved. onLockedClick fires when a
     * free user taps a private server.
     */
    public interface OnServerSelectListener {
        void onServerSelected();

        void onLockedClick();
    }
}
