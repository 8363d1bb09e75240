/*
 * Adapts a list of log events to RecyclerView rows and can render the same rows as plain text.
 * setData replaces the held list and redraws it. Each row's holder shows the formatted GMT time, a
 * state label coloured by state, and the message. getText applies the same state-to-label mapping
 * line by line.
 */
package com.jaltatec.wasel.ui.home.settings.logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.LogEvent;
import com.jaltatec.wasel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.Holder> {

    /**
     * Owned by the adapter: setData copies entries in, so the caller's list can change afterwards
     * without affecting the rows.
     */
    private List<LogEvent> events = new ArrayList<>();

    public void setData(List<LogEvent> events) {
        this.events.clear();
        this.events.addAll(events);
        // Every row is rebound, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    /**
     * The rows as the list shows them, one line each: time, state and message.
     */
    public String getText(Context context) {
        StringBuilder text = new StringBuilder();
        for (LogEvent event : events) {
            // This is the same three-way choice as bind. For a connected event the line reads:
            // formatted time, space, connected label, space, message, newline.
            int state = event.getState() == LogEvent.STATE_CONNECTED ? R.string.state_connected
                    : event.getState() == LogEvent.STATE_DISCONNECTED ? R.string.state_disconnected : R.string.smoke_event;
            text.append(Utils.formatGmt(event.getGmtTime())).append(' ').append(context.getString(state))
                    .append(' ').append(event.getMessage()).append('\n');
        }
        return text.toString();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new Holder(viewGroup);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        holder.bind(events.get(i));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        private TextView tvLogDate;
        private TextView tvLogStatus;
        private TextView tvLogMsg;

        Holder(@NonNull ViewGroup parent) {
            // Inflated with attachToRoot false because RecyclerView adds the row view to the list
            // itself.
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_log, parent, false));

            tvLogDate = itemView.findViewById(R.id.tvLogDate);
            tvLogStatus = itemView.findViewById(R.id.tvLogStatus);
            tvLogMsg = itemView.findViewById(R.id.tvLogMsg);
        }

        void bind(LogEvent event) {
            tvLogDate.setText(Utils.formatGmt(event.getGmtTime()));
            // 1 = connected, 0 = disconnected, anything else is a smoke event
            if (event.getState() == LogEvent.STATE_CONNECTED) {
                tvLogStatus.setText(itemView.getContext().getString(R.string.state_connected));
                // The colour is set on every bind because a recycled row would otherwise keep the
                // previous row's colour.
                tvLogStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorGreen));
            } else if (event.getState() == LogEvent.STATE_DISCONNECTED) {
                tvLogStatus.setText(itemView.getContext().getString(R.string.state_disconnected));
                tvLogStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorRed));
            } else {
                tvLogStatus.setText(itemView.getContext().getString(R.string.smoke_event));
                tvLogStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.logTextColorOrange));
            }

            // If setting the message throws, the stack trace is printed and the row keeps the date
            // and state set above.
            try {
                tvLogMsg.setText(event.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
