/*
 * Holds the anchor server list as LiveData and performs the table changes for both anchor screens.
 * Each change calls the table and then loadServers, which reads the full list on a new thread and
 * posts it. Observers therefore get the result on the main thread after the write.
 */
package com.jaltatec.wasel.ui.home.more.anchors;

import android.content.Context;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.pojo.RootServer;

import java.util.List;

public class AnchorsViewModel extends ViewModel implements LifecycleObserver {

    /**
     * Only this class writes to the mutable holder. getServers hands out the read-only type over
     * the same object.
     */
    private MutableLiveData<List<RootServer>> _servers = new MutableLiveData<>();
    private LiveData<List<RootServer>> servers = _servers;

    public AnchorsViewModel() {
    }

    public LiveData<List<RootServer>> getServers() {
        return servers;
    }

    public void loadServers(Context context) {
        new Thread(() -> {
            List<RootServer> servers = ParentServerTable.getInstance().getServers(context);
            // An empty result is posted too, so deleting the last anchor empties the list.
            _servers.postValue(servers);
        }).start();
    }

    /**
     * The table update runs on the calling thread, and only the reload moves to another thread.
     */
    public void setPrimary(Context context, long id) {
        ParentServerTable.getInstance().updatePrimary(context, id);
        loadServers(context);
    }

    public void delete(Context context, long id) {
        ParentServerTable.getInstance().delete(context, id);
        loadServers(context);
    }

    public void addAnchor(Context context, String address) {
        ParentServerTable.getInstance().insert(context, address, false);
        loadServers(context);
    }
}
