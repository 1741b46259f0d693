/*
 * Keeps the local SQLite file "log.db" through ORMLite. On first open it creates one table per
 * class in tableClasses. On any version change it drops each of those tables and recreates them,
 * so stored rows do not survive an upgrade. getLogDBHelper hands out one shared instance and opens
 * the writable database right away. Each DAO getter builds its wrapper from ORMLite's getDao on
 * first use and caches it in a field, and close clears those caches.
 */
package com.tormetia.aem.data.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tormetia.aem.data.model.BreadCrumb;
import com.tormetia.aem.data.model.CustomData;
import com.tormetia.aem.data.model.DeviceStatus;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LoggedException;
import com.tormetia.aem.data.model.MemoryStats;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.Storage;
import com.tormetia.aem.data.model.dao.BreadCrumbDao;
import com.tormetia.aem.data.model.dao.CustomDataDao;
import com.tormetia.aem.data.model.dao.DeviceStatusDao;
import com.tormetia.aem.data.model.dao.LogDao;
import com.tormetia.aem.data.model.dao.LogExceptionDao;
import com.tormetia.aem.data.model.dao.MemoryStatsDao;
import com.tormetia.aem.data.model.dao.ScheduleDao;
import com.tormetia.aem.data.model.dao.StorageDao;
import com.tormetia.network.diagnostics.models.NetworkCheck;

import java.sql.SQLException;

public class LogDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "log.db";
	/**
	 * Changing this number makes onUpgrade run on the next open, which wipes every table listed in
	 * tableClasses.
	 */
	private static final int DB_VERSION = 12;
	/**
	 * Set once by getLogDBHelper and never reset, even by close, so later calls keep getting this
	 * closed-or-open instance.
	 */
	private static LogDBHelper helper = null;

	// @formatter:off
	private Class<?>[] tableClasses = new Class<?>[] {
			Log.class,
      DeviceStatus.class,
      MemoryStats.class,
      Storage.class,
      Schedule.class,
      BreadCrumb.class,
      CustomData.class,
			LoggedException.class
	};
	// @formatter:on

	// @formatter:off
	private LogDao logDao;
  private DeviceStatusDao deviceStatusDao;
  private MemoryStatsDao memoryStatsDao;
	private StorageDao storageDao;
  private ScheduleDao scheduleDao;
	private BreadCrumbDao breadCrumbDao;
  private CustomDataDao customDataDao;
	private LogExceptionDao logExceptionDao;
	// @formatter:on

	public LogDBHelper(Context context) {
		// A null cursor factory gives SQLite's default cursors; DB_NAME picks the file and
		// DB_VERSION decides whether onCreate or onUpgrade runs.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		android.util.Log.d(NetworkCheck.class.getSimpleName(), "on create");
		try {
			// Tables are created in array order; a SQLException ends the loop at the failing
			// class, so later classes get no table, and the error is only logged.
			for (Class<?> tableClass : tableClasses)
				TableUtils.createTable(connectionSource, tableClass);
		} catch (SQLException e) {
			android.util.Log.e(LogDBHelper.class.getSimpleName(), "onCreate, unable to create databases: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		android.util.Log.d(NetworkCheck.class.getSimpleName(), "on upgrade");
		try {
			// The third argument tells ORMLite to ignore errors, so a table that does not exist
			// yet does not stop the loop.
			for (Class<?> tableClass : tableClasses)
				TableUtils.dropTable(connectionSource, tableClass, true);

			// Rebuilding through onCreate keeps the table list in one place; tables not named in
			// tableClasses are left as they are by both steps.
			onCreate(sqLiteDatabase, connectionSource);

		} catch (SQLException e) {
			android.util.Log.e(LogDBHelper.class.getSimpleName(), "onUpgrade: unable to create databases: " + e.getMessage());
		}
	}

	/**
	 * The context from the first call is the one kept; contexts passed on later calls are ignored.
	 */
	public static LogDBHelper getLogDBHelper(Context context) {
		if (helper == null) {
			helper = new LogDBHelper(context);
			// Opening the writable database here creates or upgrades the file immediately, instead
			// of on the first DAO request.
			helper.getWritableDatabase();
		}

		return helper;
	}

	@Override
	public void close() {
		// After the connection source is released, the cached wrappers are dropped so that each
		// getter calls getDao again on its next use.
		super.close();
		logDao = null;
    deviceStatusDao = null;
    memoryStatsDao = null;
		storageDao = null;
    scheduleDao = null;
		breadCrumbDao = null;
    customDataDao = null;
		logExceptionDao = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Because the static helper field holds the shared instance, that instance stays reachable
		// and this does not run for it while the class is loaded.
		close();
		super.finalize();
	}

	/**
	 * Getters share one pattern: return the cached wrapper, else build it. On SQLException they
	 * log, leave the field null, return null and retry on the next call. Only LogDao also receives
	 * this helper.
	 */
	public LogDao getLogDao() {
		if (logDao == null) {
			try {
				logDao = new LogDao(getDao(Log.class), this);
			} catch (SQLException e) {
				android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create LogDao: " + e.getMessage());
			}
		}
		return logDao;
	}

  public DeviceStatusDao getDeviceStatusDao() {
    if (deviceStatusDao == null) {
      try {
        deviceStatusDao = new DeviceStatusDao(getDao(DeviceStatus.class));
      } catch (SQLException e) {
        android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create DeviceStatusDao: " + e.getMessage());
      }
    }
    return deviceStatusDao;
  }

  public MemoryStatsDao getMemoryStatsDao() {
    if (memoryStatsDao == null) {
      try {
        memoryStatsDao = new MemoryStatsDao(getDao(MemoryStats.class));
      } catch (SQLException e) {
        android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create MemoryStatsDao: " + e.getMessage());
      }
    }
    return memoryStatsDao;
  }

	public StorageDao getStorageDao() {
		if (storageDao == null) {
			try {
				storageDao = new StorageDao(getDao(Storage.class));
			} catch (SQLException e) {
				android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create StorageDao:  " + e.getMessage());
			}
		}
		return storageDao;
	}

  public ScheduleDao getScheduleDao() {
    if (scheduleDao == null) {
      try {
        scheduleDao = new ScheduleDao(getDao(Schedule.class));
      } catch (SQLException e) {
        android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create ScheduleDao:  " + e.getMessage());
      }
    }
    return scheduleDao;
  }

	public BreadCrumbDao getBreadCrumbDao() {
		if (breadCrumbDao == null) {
			try {
				breadCrumbDao = new BreadCrumbDao(getDao(BreadCrumb.class));
			} catch (SQLException e) {
				android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create BreadCrumbDao:  " + e.getMessage());
			}
		}
		return breadCrumbDao;
	}

  public CustomDataDao getCustomDataDao() {
    if (customDataDao == null) {
      try {
        customDataDao = new CustomDataDao(getDao(CustomData.class));
      } catch (SQLException e) {
        android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create CustomDataDao:  " + e.getMessage());
      }
    }
    return customDataDao;
  }

	public LogExceptionDao getLogExceptionDao() {
		if (logExceptionDao == null) {
			try {
				logExceptionDao = new LogExceptionDao(getDao(LoggedException.class));
			} catch (SQLException e) {
				android.util.Log.e(LogDBHelper.class.getSimpleName(), "unable to create LogExceptionDao:  " + e.getMessage());
			}
		}
		return logExceptionDao;
	}
}
