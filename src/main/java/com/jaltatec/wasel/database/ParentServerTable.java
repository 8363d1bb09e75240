/*
 * Stores the parent servers in the parent_servers table and marks the one in use with the
 * is_primary flag. A single lazily created instance offers reads, inserts, deletes and primary
 * switching; each write opens the shared Database and runs in its own transaction. Switching the
 * primary clears the flag on every row first and then sets it on one id, while deleting a row
 * re-selects a primary from the rows left. getPrimaryAddress reads the flagged row without a
 * transaction and falls back to a fixed default host when none is found.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaltatec.wasel.managers.ScanManager;
import com.jaltatec.wasel.pojo.RootServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ParentServerTable {
    public static final String TABLE_NAME = "parent_servers";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_IP = "ip";
    public static final String FIELD_IS_PRIMARY = "is_primary";
    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite assigns the next id when none is
     * given, and insert(Context, RootServer) can store the ids that come with each server.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + FIELD_ID + " INTEGER PRIMARY KEY, "
            + FIELD_IP + " TEXT NOT NULL, " + FIELD_IS_PRIMARY + " INTEGER NOT NULL);";

    private static ParentServerTable INSTANCE;

    private ParentServerTable() {
    }

    public static ParentServerTable getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new ParentServerTable();
        }

        return INSTANCE;
    }

    /**
     * Rows come primary first because of is_primary DESC; the result is null when open() gives
     * null or the query throws, and the caller must close the cursor.
     */
    public Cursor getCursor(Context context) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return null;

        try {
            sqLiteDatabase.beginTransaction();
            Cursor cursor;

            try {
                cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, FIELD_IS_PRIMARY + " DESC", null);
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

    /**
     * Same query as getCursor without ORDER BY, so rows come in whatever order SQLite returns. An
     * exception from beginTransaction is not caught here; getServersUnsorted catches it.
     */
    private Cursor getSimpleCursor(Context context) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return null;

        sqLiteDatabase.beginTransaction();

        Cursor cursor;

        try {
            cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            return null;
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return cursor;
    }

    /**
     * Clears the flag on every row, then sets it on serverId in a second transaction. If no row
     * has that id, the table is left with no primary. Example: rows 3 (primary) and 7,
     * updatePrimary(ctx, 7) leaves only row 7 flagged.
     */
    public void updatePrimary(Context context, long serverId) {
        clearPrimary(context);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_IS_PRIMARY, 1);
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        try {
            // The id is a long formatted with %d, so the where clause compares numbers; Locale.UK
            // keeps the digits ASCII.
            sqLiteDatabase.update(TABLE_NAME, cv, String.format(Locale.UK, FIELD_ID + "=%d", serverId), null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            //do nothing here
        } finally {
            try {
                sqLiteDatabase.endTransaction();
            } catch (Exception ignored) {
                //do nothing here
            }
        }
    }

    private void updatePrimary(Context context) {
        //keeps the remaining primary server, else makes the first remaining server primary
        ContentValues cv = new ContentValues();
        cv.put(FIELD_IS_PRIMARY, 1);
        // Stays 0 on an empty table, so the update below then matches no row unless a row with id
        // 0 exists.
        long id = 0;
        Cursor cursor = getCursor(context);

        if (cursor != null) {
            // The cursor puts a remaining primary row first; without one, the first row is
            // whatever order SQLite returns for equal keys.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(FIELD_ID));
            }
            cursor.close();
        }
        // Clearing must come after the cursor is read, because the read relies on the current flag
        // to pick the row to keep.
        clearPrimary(context);

        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        try {
            sqLiteDatabase.update(TABLE_NAME, cv, String.format(Locale.UK, FIELD_ID + "=%d", id), null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            //do nothing here
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void clean(Context context) {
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
    }

    private void clearPrimary(Context context) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_IS_PRIMARY, 0);

        try {
            // A null where clause updates every row in the table.
            sqLiteDatabase.update(TABLE_NAME, cv, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            //do nothing here
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public long insert(Context context, String address, boolean isPrimary) {
        // Scans all rows for an exact, case-sensitive match of address before anything is
        // inserted.
        Cursor cursor = getCursor(context);
        String s;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    s = cursor.getString(cursor.getColumnIndex(FIELD_IP));
                    if (!TextUtils.isEmpty(s) && address.equals(s)) {

                        Timber.w("server: " + address + " is already in db. Setting it as primary");
                        // The matching row's id is passed on, so an address already present is
                        // never stored twice through this method.
                        updatePrimary(context, cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
                        Timber.i(address + " is primary now");

                        // Sentinel meaning the address already existed and was made primary
                        // instead of inserted.
                        cursor.close();
                        return ScanManager.SERVER_WAS_SET_AS_PRIMARY;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Clearing first leaves the new row as the only one flagged as primary.
        if (isPrimary)
            clearPrimary(context);

        ContentValues cv = new ContentValues();
        cv.put(FIELD_IP, address);
        cv.put(FIELD_IS_PRIMARY, isPrimary ? 1 : 0);

        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        // Returns 0 when the database cannot be opened or the insert throws; callers can therefore
        // get 0, -1 from a failed insertWithOnConflict, the sentinel above, or a new row id.
        if (sqLiteDatabase == null) return 0;

        sqLiteDatabase.beginTransaction();

        long result;

        try {
            // No _id is put, so SQLite picks a fresh id and the new row id is returned; REPLACE
            // only acts on a key conflict.
            result = sqLiteDatabase.insertWithOnConflict(ParentServerTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            return 0;
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Adds an address typed by the user or the default one; it becomes primary only when the
     * table has no server yet, so the first one is always the API host.
     */
    public long insert(Context context, String address) {
        return insert(context, address, getServers(context).isEmpty());
    }

    /**
     * Each server goes through insert(Context, RootServer) with one transaction per element; an
     * empty list writes nothing.
     */
    public void insertList(Context context, List<RootServer> parentServerList) {
        for (int i = 0; i < parentServerList.size(); i++) {
            insert(context, parentServerList.get(i));
        }
    }

    /**
     * Keeps the server's own id and primary flag and clears no other flags, so a list with several
     * primary entries stores several. A row whose id already exists is not replaced: insert
     * returns -1, that value is ignored, and the transaction still commits.
     */
    public void insert(Context context, RootServer server) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_ID, server.getId());
        cv.put(FIELD_IP, server.getAddress());
        cv.put(FIELD_IS_PRIMARY, server.isPrimary() ? 1 : 0);

        try {
            sqLiteDatabase.insert(TABLE_NAME, null, cv);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            //do nothing here
        } finally {
            try {
                sqLiteDatabase.endTransaction();
            } catch (java.lang.IllegalStateException ignored) {
                //do nothing here
            }
        }
    }

    /**
     * Builds RootServer objects in table order; is_primary maps to true only for the value 1. An
     * empty list comes back when the database is unavailable or a read throws.
     */
    public List<RootServer> getServersUnsorted(Context context) {
        List<RootServer> parentServerList = new ArrayList<>();

        try {
            Cursor cursor = getSimpleCursor(context);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RootServer server = new RootServer(cursor.getLong(cursor.getColumnIndex(FIELD_ID)),
                            cursor.getString(cursor.getColumnIndex(FIELD_IP)),
                            cursor.getInt(cursor.getColumnIndex(FIELD_IS_PRIMARY)) == 1
                    );
                    parentServerList.add(server);
                } while (cursor.moveToNext());

                cursor.close();
            }

        } catch (Exception ignored) {
            //do nothing here
        }

        return parentServerList;
    }

    /**
     * Same mapping as getServersUnsorted, but the primary server comes first because it reads
     * through getCursor.
     */
    public List<RootServer> getServers(Context context) {
        List<RootServer> parentServerList = new ArrayList<>();

        try {
            Cursor cursor = getCursor(context);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RootServer server = new RootServer(cursor.getLong(cursor.getColumnIndex(FIELD_ID)),
                            cursor.getString(cursor.getColumnIndex(FIELD_IP)),
                            cursor.getInt(cursor.getColumnIndex(FIELD_IS_PRIMARY)) == 1
                    );
                    parentServerList.add(server);
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception ignored) {
            //do nothing here
        }

        return parentServerList;
    }

    public void delete(Context context, long serverId) {
        // The id is numeric, so it is formatted straight into the clause, with no bound arguments
        // needed.
        String whereCond = String.format(Locale.UK, FIELD_ID + "=%d", serverId);
        SQLiteDatabase sqLiteDatabase = Database.getInstance(context).open();
        if (sqLiteDatabase == null) return;

        sqLiteDatabase.beginTransaction();

        try {
            sqLiteDatabase.delete(TABLE_NAME, whereCond, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ignored) {
            //do nothing here
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Keeps the primary, or selects a new one when the deleted row was primary.
        updatePrimary(context);
    }

    /** The row checked in the settings list becomes the primary server. */
    public void updateState(Context context, int serverId) {
        // The int id widens to long for updatePrimary, which clears the old primary first.
        updatePrimary(context, serverId);
    }

    public String getAddress(Context context) {
        return getPrimaryAddress(context);
    }

    public String getPrimaryAddress(Context context) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Returned unchanged when no row has is_primary=1, the database is null or the query
        // throws.
        String address = "vpn-service.example";
        String selection = String.format(Locale.UK, FIELD_IS_PRIMARY + "=%d", 1);
        try {
            SQLiteDatabase sqLiteDatabase = Database.getInstance(context).getReadableDatabase();
            if (sqLiteDatabase != null) {
                // If several rows are flagged, moveToFirst takes the first one SQLite returns.
                Cursor cursor = sqLiteDatabase.query(ParentServerTable.TABLE_NAME, null, selection, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    address = cursor.getString(cursor.getColumnIndex(ParentServerTable.FIELD_IP));
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // On failure the message, the exception and three custom keys go to Crashlytics; the
            // default address is still returned.
            crashlytics.log("getPrimaryAddress throw an exception when Database.getInstance(mCtx).open().beginTransaction() called. That is issue customer has reported.");
            FirebaseCrashlytics.getInstance().recordException(e);
            crashlytics.setCustomKey("Context isn't null", context != null);
            crashlytics.setCustomKey("Database isn't null", Database.getInstance(context) != null);
            crashlytics.setCustomKey("Database.open() isn't null", Database.getInstance(context).open() != null);
        }
        // Set on every call, so a crash report carries the host that was last read or defaulted.
        crashlytics.setCustomKey("Host address extracted from db", address);

        return address;
    }
}
