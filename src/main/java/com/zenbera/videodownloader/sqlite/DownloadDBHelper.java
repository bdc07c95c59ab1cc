package com.zenbera.videodownloader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenbera.videodownloader.DownloadApplication;

/**
 * The downloads table: one row an item, keyed by its id, holding the stored item.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {
    static final String TABLE_DOWNLOADS = "downloads";
    static final String COLUMN_ID = "id";
    static final String COLUMN_OBJECT = "object";
    private static final String DATABASE_NAME = "downloads.db";
    private static final int DATABASE_VERSION = 1;
    private static DownloadDBHelper sInstance;
    private final Context mContext;

    private DownloadDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The helper of the running application's context.
     */
    public static synchronized DownloadDBHelper getInstance() {
        Context context = DownloadApplication.getContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new DownloadDBHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, " + COLUMN_OBJECT + " BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
