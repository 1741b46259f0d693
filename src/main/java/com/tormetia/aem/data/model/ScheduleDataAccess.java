/*
 * Stores a Schedule, which is a set of last-run timestamps, in the "Schedule" table and reads it
 * back through the database handle inherited from CommonDataAccesss. save updates the row whose id
 * the object already holds, or else inserts a row and writes the new row id back into the object.
 * findAll walks a cursor over allColumns and hands each row to fromCursor. fromCursor reads fields
 * by column position, so its indices depend on the order of allColumns.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDataAccess extends CommonDataAccesss {
    private static String TAG = "ScheduleDataAccess";
    /**
     * The order here fixes the cursor indices 0 to 5 used in fromCursor, so reordering or
     * inserting a column shifts every field read there.
     */
    private String[] allColumns = { "id", "LastLogTime", "LastLogsPushTime", "LastStatsPushTime", "LastHeartBeatTime",
            "LastComplianceTime" };

    public ScheduleDataAccess(Context context) {
        super(context);
    }

    public void save(Schedule schedule) {
        android.util.Log.i(TAG, "saving schedule");
        ContentValues values = new ContentValues();
        
        values.put("LastLogTime", schedule.getLastLogTime());
        values.put("LastLogsPushTime", schedule.getLastlogsPushTime());
        values.put("LastStatsPushTime", schedule.getLastStatsPushTime());
        values.put("LastHeartBeatTime", schedule.getLastHeartBeatTime());
        values.put("LastComplianceTime", schedule.getLastComplianceTime());
        
        // A stored schedule is updated in place, so the table keeps one row. A negative result
        // means the insert failed, which is only logged.
        if (schedule.getId() > 0) {
            database.update("Schedule", values, "id = ?", new String[] { String.valueOf(schedule.getId()) });
            return;
        }
        long insertId = database.insert("Schedule", null, values);
        if (insertId < 0) {
            android.util.Log.e(TAG, "error saving schedule object");
        }
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the id at -1 and
        // the next save inserts again instead of updating.
        schedule.setId(insertId);
    }

    public void deleteSchedule(Schedule schedule) {
        database.delete("Schedule", "id = " + schedule.getId(), null);
    }

    public List<Schedule> findAll() {
        android.util.Log.i(TAG, "finding schedules");
        
        List<Schedule> allSchedules = new ArrayList<Schedule>();
        Cursor cursor = database.query("Schedule", allColumns, null, null, null, null, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Schedule schedule = fromCursor(cursor);
            allSchedules.add(schedule);
            cursor.moveToNext();
        }

        cursor.close();
        return allSchedules;
    }

    private Schedule fromCursor(Cursor cursor) {
        Schedule schedule = new Schedule();

        // Each index must match the position of its name in allColumns; for example, index 4 is
        // LastHeartBeatTime.
        schedule.setId(cursor.getLong(0));
        schedule.setLastLogTime(cursor.getLong(1));
        schedule.setLastlogsPushTime(cursor.getLong(2));
        schedule.setLastStatsPushTime(cursor.getLong(3));
        schedule.setLastHeartBeatTime(cursor.getLong(4));
        schedule.setLastComplianceTime(cursor.getLong(5));

        return schedule;
    }

}
