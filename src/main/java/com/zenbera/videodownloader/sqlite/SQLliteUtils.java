/*
 * Stores, reads and deletes DownloadItems in the downloads table using Java serialization. Each
 * row holds an item's id and its serialized bytes. Reading builds new objects, so an item read
 * back is a separate instance from any item held in memory.
 */
package com.zenbera.videodownloader.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenbera.videodownloader.entity.DownloadItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps each DownloadItem as its serialized form in DownloadDBHelper's table.
 */
public class SQLliteUtils {

    /**
     * Inserts the item's row, or replaces the one stored under its id.
     */
    public static void insertObjectToDB(DownloadItem inItem, SQLiteDatabase db) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // This runs DownloadItem's synchronized writeObject, so the item's lock is held while its
        // deques are written.
        out.writeObject(inItem);
        out.close();
        ContentValues values = new ContentValues();
        values.put(DownloadDBHelper.COLUMN_ID, inItem.getmId());
        values.put(DownloadDBHelper.COLUMN_OBJECT, bytes.toByteArray());
        // CONFLICT_REPLACE makes storing the same item again update its row instead of failing on
        // the id key.
        db.insertWithOnConflict(DownloadDBHelper.TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every stored item in the order they were made; a row that no longer reads is left out.
     */
    public static ArrayList<DownloadItem> getObjectsFromDB(SQLiteDatabase db) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        // Ids are creation times in milliseconds from DownloadInitializerThread, so ascending id
        // is creation order.
        Cursor cursor = db.query(DownloadDBHelper.TABLE_DOWNLOADS, new String[]{DownloadDBHelper.COLUMN_OBJECT}, null, null, null, null, DownloadDBHelper.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                try {
                    items.add((DownloadItem) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject());
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public static void deleteObjectFromDB(DownloadItem inItem, SQLiteDatabase db) {
        // Matches the single row keyed by the item's id; if there is no such row, nothing is
        // deleted.
        db.delete(DownloadDBHelper.TABLE_DOWNLOADS, DownloadDBHelper.COLUMN_ID + "=?", new String[]{String.valueOf(inItem.getmId())});
    }
}
