package com.jaltatec.wasel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * The app's SQLite database: the anchors, the connection logs and the purchases waiting to be
 * reported.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wasel.db";
    /**
     * Raising this runs onUpgrade on databases created with an older version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Replaced when another application context asks, so each application gets its own instance.
     */
    private static Database sInstance;

    /**
     * Compared by identity in getInstance to tell applications apart.
     */
    private final Context mContext;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One instance per application (a new application, as in each test run, gets its own).
     */
    public static synchronized Database getInstance(Context context) {
        // Only the application context is held, so no Activity is kept alive by the singleton.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Database(appContext);
        }
        return sInstance;
    }

    /**
     * The writable database, or null when it can't be opened.
     */
    public SQLiteDatabase open() {
        try {
            // Opening may create or upgrade the file here, so failures from onCreate and onUpgrade
            // also end in null.
            return getWritableDatabase();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ParentServerTable.CREATE_TABLE);
        db.execSQL(LogsTable.CREATE_TABLE);
        db.execSQL(PurchaseTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade recreates the logs and purchase tables empty, so their rows are lost;
        // ParentServerTable and its rows are kept.
        db.execSQL(LogsTable.DROP_TABLE);
        db.execSQL(PurchaseTable.DROP_TABLE);
        db.execSQL(LogsTable.CREATE_TABLE);
        db.execSQL(PurchaseTable.CREATE_TABLE);
    }
}
