/*
 * Wraps the Schedule table's DAO and adds one static helper that saves a schedule through the
 * shared LogDBHelper.
 */
package com.tormetia.aem.data.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.persistence.LogDBHelper;

public class ScheduleDao extends RuntimeExceptionDao<Schedule, Integer> {

    public ScheduleDao(Dao<Schedule, Integer> dao) {
        super(dao);
    }

    public static void save(Context context, Schedule schedule) {
        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        ScheduleDao dao = logDBHelper.getScheduleDao();
        // Inserts the schedule when its id matches no row, and otherwise overwrites the existing
        // row.
        dao.createOrUpdate(schedule);
    }
}
