/*
 * Keeps an event log in the logs_table SQLite table and lets listeners react to each change. A
 * single lazily created instance holds a list of ChangeObserver callbacks, and each insert or
 * clean that gets past opening the database calls them after the write. insertLog drops an entry
 * whose state equals the newest row's state, insertSmokeLog always writes, and insertAdsLog copies
 * the newest row's state into its entry. Reads go through private cursor helpers that open the
 * shared Database and order rows by the gmt_time text descending, so "newest" means the greatest
 * stamp when compared as text.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatec.wasel.pojo.LogEvent;
import com.jaltatec.wasel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LogsTable {
    /**
     * The id column uses AUTOINCREMENT, so SQLite never reuses an id after rows are deleted; the
     * time is stored as text, not as a number.
     */
    public static final String CREATE_TABLE = "CREATE TABLE logs_table (_id integer primary key autoincrement, " + "gmt_time text, state integer, message text);";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS logs_table";
    private static final String TABLE_NAME = "logs_table";
    private static final String FILED_ID = "_id";
    private static final String STATE = "state";
    private static final String TIME = "gmt_time";
    private static final String MESSAGE = "message";
    /**
     * Created on the first getInstance call; every caller then shares this instance and its
     * observer list.
     */
    private static LogsTable INSTANCE;
    /**
     * Keeps registration order, and addObserver rejects an observer that is already present by
     * equals, so each one is called once per change.
     */
    private List<ChangeObserver> observers = new ArrayList<>();

    private LogsTable() {
    }

    public static LogsTable getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new LogsTable();
        }

        return INSTANCE;
    }

    public void addObserver(ChangeObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ChangeObserver observer) {
        observers.remove(observer);
    }

    private void notifyObservers() {
        // Iterates over a copy so an observer may add or remove itself inside onChanged without a
        // ConcurrentModificationException on the live list.
        for (ChangeObserver observer: new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    public void insertLog(Context context, int state, String message) {
        // If the table is empty or the read fails, lastState is null and the entry is written.
        // Example: newest state 2, so insertLog(ctx, 2, ...) returns without writing or notifying,
        // while insertLog(ctx, 3, ...) writes a row and notifies.
        LogEvent lastState = getLastLog(context);

        if (lastState != null && lastState.getState() == state) {
            Timber.d("insertLog: SAME STATE --------- ");
            return;
        }

        try {
            SQLiteDatabase sqLiteDatabase = Database.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(STATE, state);
            contentValues.put(TIME, Utils.getGmtStamp());
            contentValues.put(MESSAGE, message);
            // SQLiteDatabase.insert returns -1 on a failed write instead of throwing, so observers
            // are notified even then; only an exception skips the notification.
            sqLiteDatabase.insert(TABLE_NAME, null, contentValues);

            notifyObservers();
        } catch (Exception e) {
            //do nothing here
        }
    }

    //do not check if the same state was before
    public void insertSmokeLog(Context context, int state, String message) {
        try {
            // Any exception while getting the writable database skips both the write and the
            // notification.
            SQLiteDatabase sqLiteDatabase = Database.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(STATE, state);
            contentValues.put(TIME, Utils.getGmtStamp());
            contentValues.put(MESSAGE, message);
            sqLiteDatabase.insert(TABLE_NAME, null, contentValues);

            notifyObservers();
        } catch (Exception e) {
            //do nothing here
        }
    }

    //do not check if the same state was before
    public void insertAdsLog(Context context, String message) {
        try {
            LogEvent lastState = getLastLog(context);
            // An empty table gives state 0; otherwise the entry repeats the current state, so a
            // later insertLog with that same state is still skipped.
            int state = lastState != null ? lastState.getState() : 0;
            SQLiteDatabase sqLiteDatabase = Database.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(STATE, state);
            contentValues.put(TIME, Utils.getGmtStamp());
            contentValues.put(MESSAGE, message);
            sqLiteDatabase.insert(TABLE_NAME, null, contentValues);

            notifyObservers();
        } catch (Exception e) {
            //do nothing here
        }
    }

    public void clean(Context context) {
        // Deletes every row in one transaction; observers are notified after endTransaction even
        // when delete threw, but not when open() returned null.
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        try {
            sqLiteDatabase.delete(TABLE_NAME, null, null);
            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception ignored) {
            //do nothing here
        } finally {
            sqLiteDatabase.endTransaction();
        }

        notifyObservers();
    }

    public LogEvent getLastLog(Context context) {
        LogEvent lastEvent = null;

        try {
            Cursor cursor = getLastCursor(context);

            // The query has LIMIT 1, so the loop runs at most once; lastEvent stays null when
            // there are no rows or the cursor is null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lastEvent = new LogEvent(
                            cursor.getInt(cursor.getColumnIndex(STATE)),
                            cursor.getString(cursor.getColumnIndex(TIME)),
                            cursor.getString(cursor.getColumnIndex(MESSAGE))
                    );
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

        } catch (Exception ignored) {
            //do nothing here
        }

        return lastEvent;
    }

    /**
     * Returns all rows newest first; the list is empty, never null, when the database is
     * unavailable or reading throws.
     */
    public List<LogEvent> getLogs(Context context) {
        List<LogEvent> logEvents = new ArrayList<>();

        try {
            Cursor cursor = getCursor(context);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    LogEvent logEvent = new LogEvent(
                            cursor.getInt(cursor.getColumnIndex(STATE)),
                            cursor.getString(cursor.getColumnIndex(TIME)),
                            cursor.getString(cursor.getColumnIndex(MESSAGE))
                    );

                    logEvents.add(logEvent);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ignored) {
            //do nothing here
        }
        return logEvents;
    }

    private Cursor getCursor(Context context) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return null;

        try {
            // The query runs inside a transaction that ends before the cursor is returned; the
            // result is null when open() gives null or the query throws, which the callers check.
            sqLiteDatabase.beginTransaction();
            Cursor cursor;

            try {
                cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, TIME + " DESC", null);
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception ignored) {
                return null;
            } finally {
                sqLiteDatabase.endTransaction();
            }

            return cursor;

        } catch (Exception ignored) {
            //do nothing here
        }
        return null;
    }

    private Cursor getLastCursor(Context context) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return null;

        try {
            sqLiteDatabase.beginTransaction();
            Cursor cursor;

            try {
                // LIMIT 1 keeps only the row with the greatest gmt_time text.
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + TIME + " DESC LIMIT " + 1, null);
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception ignored) {
                return null;
            } finally {
                sqLiteDatabase.endTransaction();
            }

            return cursor;

        } catch (Exception ignored) {
            //do nothing here
        }
        return null;
    }

    public interface ChangeObserver {
        void onChanged();
    }
}
