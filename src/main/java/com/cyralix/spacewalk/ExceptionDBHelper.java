/*
 * Keeps one shared SQLite helper for a table of uncaught exceptions, each with its condition, its
 * stack trace and the time it was added in seconds. addUncaughtException appends a row,
 * getAllUncaughtExceptionsJson returns every row oldest first as a JSON array, and clear deletes
 * them all. Every instance method is synchronized on the shared helper, so these calls run one at
 * a time.
 */
package com.cyralix.spacewalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uncaught exceptions from Unity, kept until they are reported.
 */
public class ExceptionDBHelper extends SQLiteOpenHelper {
    static ExceptionDBHelper sHelper;

    /**
     * Created on the first call from the application context; contexts passed on later calls are
     * ignored.
     */
    public static synchronized ExceptionDBHelper getSharedHelper(Context context) {
        if (sHelper == null) {
            sHelper = new ExceptionDBHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    ExceptionDBHelper(Context context) {
        // Schema version 1; onUpgrade does nothing.
        super(context, "exceptions_holder", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE exceptions (id INTEGER PRIMARY KEY AUTOINCREMENT, condition TEXT,"
                + " stack_trace TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addUncaughtException(String condition, String stackTrace) {
        ContentValues values = new ContentValues();
        values.put("condition", condition);
        values.put("stack_trace", stackTrace);
        values.put("date", System.currentTimeMillis() / 1000);
        getWritableDatabase().insert("exceptions", null, values);
    }

    public synchronized String getAllUncaughtExceptionsJson() throws JSONException {
        JSONArray exceptions = new JSONArray();
        // The autoincrement id keeps rows in insertion order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT condition, stack_trace, date FROM exceptions ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                exceptions.put(new JSONObject().put("condition", cursor.getString(0))
                        .put("stack_trace", cursor.getString(1)).put("date", cursor.getLong(2)));
            }
        } finally {
            // Closed in finally so that a JSON exception does not leave the cursor open.
            cursor.close();
        }
        return exceptions.toString();
    }

    public synchronized void clear() {
        getWritableDatabase().delete("exceptions", null, null);
    }
}
