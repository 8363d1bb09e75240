/*
 * Holds the log list for the screen and reloads it from LogsTable on a background thread whenever
 * the table reports a change. It registers as the table's observer on creation and unregisters
 * when cleared. Results go out through postValue because loads run off the main thread.
 */
package com.jaltatec.wasel.ui.home.settings.logs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.pojo.LogEvent;

import java.util.ArrayList;
import java.util.List;

public class LogsViewModel extends ViewModel implements LogsTable.ChangeObserver {

    private final MutableLiveData<List<LogEvent>> _logs = new MutableLiveData<>();
    private final LiveData<List<LogEvent>> logs = _logs;

    /**
     * Written only under the lock; isReloadNeeded is only touched inside synchronized code.
     */
    private volatile boolean isThreadRunning = false;
    private boolean isReloadNeeded = false;

    public LogsViewModel() {
        LogsTable.getInstance().addObserver(this);
        loadLogs();
    }

    public LiveData<List<LogEvent>> getLogs() {
        return logs;
    }

    /**
     * At most one load runs at a time; a request arriving while a load is running makes that load
     * start one more when it ends.
     */
    private synchronized void loadLogs() {
        if (isThreadRunning) {
            isReloadNeeded = true;
            return;
        }

        final Thread thread = new Thread(() -> {
            List<LogEvent> list = LogsTable.getInstance().getLogs(App.getAppContext());
            _logs.postValue(list);
            // Inside the lambda, this is the view model, so this block takes the same lock as
            // loadLogs. A request is then either seen here as pending or, once the flag is false,
            // starts its own thread.
            synchronized (this) {
                isThreadRunning = false;
                if (isReloadNeeded) {
                    isReloadNeeded = false;
                    loadLogs();
                }
            }
        });

        isThreadRunning = true;
        thread.start();
    }

    @Override
    protected void onCleared() {
        LogsTable.getInstance().removeObserver(this);
        super.onCleared();
    }

    @Override
    public void onChanged() {
        loadLogs();
    }

    public void clearLogs() {
        // The screen empties at once; the table is cleaned afterwards on a separate thread.
        _logs.postValue(new ArrayList<>());

        new Thread(() -> LogsTable.getInstance().clean(App.getAppContext())).start();
    }
}
