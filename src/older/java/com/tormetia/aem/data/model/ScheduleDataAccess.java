/*
 * Reads and writes Schedule timestamps in the Schedule table. save updates the row when the object
 * already has an id, and otherwise inserts a row and stores the new id on the object. findAll
 * turns every row into a Schedule through fromCursor, which reads the columns in allColumns order.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * used to save the schedule data
 */

public class ScheduleDataAccess extends CommonDataAccesss {
	
	private	static	String	TAG	=	"ScheduleDataAccess";
	
	public ScheduleDataAccess(Context context) {
		super(context);
	}
	
	/**
	 * fromCursor reads these columns by index, 0 to 4, so the order must match.
	 */
	private	String[] allColumns = { "id", "LastLogTime",
								"LastLogsPushTime", "LastStatsPushTime", 
								"LastHeartBeatTime" };

	public void save(Schedule schedule) {
		android.util.Log.i(TAG, "saving schedule");

		ContentValues values = new ContentValues();

		values.put("LastLogTime", schedule.getLastLogTime());
		values.put("LastLogsPushTime",schedule.getLastlogsPushTime());
		values.put("LastStatsPushTime", schedule.getLastStatsPushTime());
		values.put("LastHeartBeatTime", schedule.getLastHeartBeatTime());

		// A stored schedule is updated in place, so the table keeps one row.
		if(schedule.getId() > 0)
		{
			database.update("Schedule", values, "id = ?", new String[] { String.valueOf(schedule.getId()) });
			return;
		}
		long insertId = database.insert("Schedule", null,values);
		
		// A negative id is still stored on the object, so the next save tries another insert
		// instead of an update.
		if(insertId < 0)
		{
			android.util.Log.e(TAG, "error saving schedule object");
		}
		schedule.setId(insertId);
	}

	public void deleteSchedule(Schedule schedule) {

		// Only the row with this schedule's id is removed.
		database.delete("Schedule", "id = " + schedule.getId(), null);
	}

	public List<Schedule> findAll() {
		android.util.Log.i(TAG, "finding schedules");
		List<Schedule> allSchedules = new ArrayList<Schedule>();

		
		Cursor cursor = database.query("Schedule",
				allColumns, null, null, null, null, null);
		// On an empty table isAfterLast is already true, so an empty list is returned.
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

		schedule.setId( cursor.getLong(0));
		schedule.setLastLogTime( cursor.getLong(1));
		schedule.setLastlogsPushTime( cursor.getLong(2));
		schedule.setLastStatsPushTime( cursor.getLong(3));
		schedule.setLastHeartBeatTime( cursor.getLong(4));

		return schedule;
	}


}
