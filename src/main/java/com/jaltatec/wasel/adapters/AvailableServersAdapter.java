package com.jaltatec.wasel.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jaltatec.wasel.pojo.Server;

import java.util.ArrayList;

/** The connection screen's server spinner; each row shows the server's name. */
public class AvailableServersAdapter extends ArrayAdapter<Server> {

    /**
     * ArrayAdapter keeps this list itself, so later changes to it show after
     * notifyDataSetChanged().
     */
    public AvailableServersAdapter(Context context, int resource, ArrayList<Server> servers) {
        super(context, resource, servers);
    }
}
