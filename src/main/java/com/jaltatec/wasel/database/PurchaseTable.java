/*
 * Holds in-app purchase records (item id, token, order id) in the purchases table until they are
 * taken out. Every member is static and reaches the shared Database on its own, so no instance is
 * created. Rows are written one per purchase, looked up by item id, listed all at once keyed by
 * row id, and removed only when a single row is read out by its id. A row therefore stays stored
 * until some caller polls it.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

public class PurchaseTable {
    /**
     * AUTOINCREMENT ids start at 1 and are never reused, which lets findPurchase use 0 to mean no
     * match.
     */
    public static final String CREATE_TABLE = "CREATE TABLE purchases (_id integer primary key autoincrement, " +
            "item_id text, token text, order_id text);";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS purchases";
    private static final String ORDER_ID = "order_id";
    private static final String ITEM_ID = "item_id";
    private static final String TOKEN = "token";
    private static final String FILED_ID = "_id";

    private static final String TABLE_NAME = "purchases";

    public static long insertPurchase(Context mCtx, String itemId, String token, String orderId) {
        long rowId;
        SQLiteDatabase sdb = Database.getInstance(mCtx).getWritableDatabase();
        ContentValues initialValues = new ContentValues();

        initialValues.put(ITEM_ID, itemId);
        initialValues.put(TOKEN, token);
        initialValues.put(ORDER_ID, orderId);

        // insert returns -1 instead of throwing when the write fails, and that value is passed on
        // to the caller.
        rowId = sdb.insert(TABLE_NAME, null, initialValues);

        return rowId;
    }

    /**
     * Returns {itemId, token, orderId} and deletes the row in the same call, so a second poll of
     * the same id gives null; null also comes back when no row has that id or an error occurs.
     */
    public static String[] pollPurchase(Context mCtx, long rowId) {
        SQLiteDatabase sdb = Database.getInstance(mCtx).getWritableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + FILED_ID + "=" + rowId;
        String[] result = null;
        try {
            Cursor cursor = sdb.rawQuery(sql, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = new String[3];
                result[0] = cursor.getString(cursor.getColumnIndex(ITEM_ID));
                result[1] = cursor.getString(cursor.getColumnIndex(TOKEN));
                result[2] = cursor.getString(cursor.getColumnIndex(ORDER_ID));
                // The delete runs only after all three columns are copied out, and it uses the
                // same id as the select.
                sdb.delete(TABLE_NAME, FILED_ID + "=?", new String[]{Long.valueOf(rowId).toString()});
            }
            cursor.close();
        } catch (Exception ignored) {
            //do nothing here
        }

        return result;
    }

    /**
     * Returns the _id of the first row for itemId, or 0 when none matches or the query fails; with
     * several rows for one item only the first returned is seen.
     */
    public static long findPurchase(Context mCtx, String itemId) {
        SQLiteDatabase sdb = Database.getInstance(mCtx).getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + ITEM_ID + "=?";
        long rowId = 0;
        try {
            // The item id is bound as an argument rather than concatenated into the SQL.
            Cursor cursor = sdb.rawQuery(sql, new String[]{itemId});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                rowId = cursor.getLong(cursor.getColumnIndex(FILED_ID));
            }
            cursor.close();
        } catch (Exception ignored) {
            //do nothing here
        }

        return rowId;
    }

    /**
     * @return [ rowId => { itemId, token, orderId } ]
     */
    public static Map<Long, String[]> getUnreportedPurchases(Context mCtx) {
        SQLiteDatabase sqLiteDatabase = Database.getInstance(mCtx).open();
        if (sqLiteDatabase == null) return new HashMap<>();

        sqLiteDatabase.beginTransaction();
        Cursor cursor;

        Map<Long, String[]> result = new HashMap<>();
        try {
            // Reads every row; the map keys are row ids, so iteration order does not follow
            // insertion order.
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM purchases", null);

            if (null != cursor && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        result.put(cursor.getLong(cursor.getColumnIndex(FILED_ID)), new String[]{
                                cursor.getString(cursor.getColumnIndex(ITEM_ID)),
                                cursor.getString(cursor.getColumnIndex(TOKEN)),
                                cursor.getString(cursor.getColumnIndex(ORDER_ID))
                        });

                        cursor.moveToNext();
                    }
                }
            }
            if (cursor != null) cursor.close();
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalStateException | SQLiteException ignored) {
            // On a cursor or SQLite error the partly filled map is dropped and an empty one is
            // returned.
            result = new HashMap<>();
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return result;
    }
}
