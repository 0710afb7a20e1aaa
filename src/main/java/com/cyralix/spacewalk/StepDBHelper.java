/*
 * Keeps one shared SQLite helper that totals walking and running steps per hour, keyed by the
 * hour's start in milliseconds. addSteps adds to the row for the current hour,
 * queryUnstoredActivities returns unstored rows oldest first as ActivityItems, and
 * setActivitiesStored marks them as stored. Adding steps to an hour already stored sets it back to
 * unstored, so it is returned again with its full totals.
 */
package com.cyralix.spacewalk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The counted steps, one row per hour, each marked whether it was stored (uploaded) yet.
 */
public class StepDBHelper extends SQLiteOpenHelper {
    static StepDBHelper sHelper;

    public static synchronized StepDBHelper getSharedHelper(Context context) {
        if (sHelper == null) {
            sHelper = new StepDBHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    StepDBHelper(Context context) {
        super(context, "steps_holder", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE activities (activity_date INTEGER PRIMARY KEY, walking INTEGER NOT NULL DEFAULT 0,"
                + " running INTEGER NOT NULL DEFAULT 0, stored INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds steps to the row of the hour that holds the given time and marks it not stored. */
    public synchronized void addSteps(long millis, int walking, int running) {
        // Rounds down to the start of the hour in the default time zone, so 10:42:17.500 becomes
        // 10:00:00.000.
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(millis);
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        Object[] start = {hour.getTimeInMillis()};
        SQLiteDatabase db = getWritableDatabase();
        // Creates the hour's row with zero counts only if it is missing. The UPDATE then adds to
        // it, so the two statements together insert or increment.
        db.execSQL("INSERT OR IGNORE INTO activities (activity_date) VALUES (?)", start);
        db.execSQL("UPDATE activities SET walking = walking + ?, running = running + ?, stored = 0 WHERE activity_date = ?",
                new Object[] {walking, running, start[0]});
    }

    public synchronized List<ActivityItem> queryUnstoredActivities() {
        List<ActivityItem> items = new ArrayList<ActivityItem>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT activity_date, walking, running FROM activities WHERE stored = 0 ORDER BY activity_date", null);
        try {
            while (cursor.moveToNext()) {
                ActivityItem item = new ActivityItem();
                item.activity_date = cursor.getLong(0);
                item.walking = cursor.getInt(1);
                item.running = cursor.getInt(2);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public synchronized void setActivitiesStored() {
        // Marks every row that is unstored at this moment, not only those a previous query
        // returned.
        getWritableDatabase().execSQL("UPDATE activities SET stored = 1 WHERE stored = 0");
    }
}
