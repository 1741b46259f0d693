/*
 * Stores caught exceptions as LoggedException rows and offers static helpers, each resolving the
 * DAO through the shared LogDBHelper, to add, list and clear them.
 */
package com.tormetia.aem.data.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.LoggedException;
import com.tormetia.aem.data.persistence.LogDBHelper;

import java.util.List;

public class LogExceptionDao extends RuntimeExceptionDao<LoggedException, Integer> {

    public LogExceptionDao(Dao<LoggedException, Integer> dao) {
        super(dao);
    }

    public static int logException(Context context, Exception e) {
        LogExceptionDao logExceptionDao = LogDBHelper.getLogDBHelper(context).getLogExceptionDao();
        // ORMLite's create returns the number of rows inserted, normally 1, not the new row's id.
        return logExceptionDao.create(new LoggedException(e));
    }

    public static void deleteAll(Context context) {
        LogExceptionDao logExceptionDao = LogDBHelper.getLogDBHelper(context).getLogExceptionDao();
        // Loads every row first, then deletes each one in a separate call.
        List<LoggedException> exceptions = logExceptionDao.queryForAll();
        for(LoggedException e : exceptions) {
            logExceptionDao.delete(e);
        }
    }

    public static List<LoggedException> queryForAll(Context context) {
        LogExceptionDao logExceptionDao = LogDBHelper.getLogDBHelper(context).getLogExceptionDao();
        List<LoggedException> list = logExceptionDao.queryForAll();
        // An empty table yields null rather than an empty list, so callers must check for null
        // before iterating.
        if(list.size() == 0) {
            list = null;
        }
        return list;
    }
}
