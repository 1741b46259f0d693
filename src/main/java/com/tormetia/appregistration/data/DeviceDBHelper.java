/*
 * Manages an ORMLite-backed SQLite file, device.db, holding one table for the Device model.
 * Callers get one shared instance from getDeviceDBHelper. That call also opens the database, so
 * onCreate or onUpgrade runs at that point rather than on the first query. The helper hands out a
 * DeviceDao wrapping the ORMLite Dao for Device. That DAO is built lazily and cached until close
 * clears it, so the next getDeviceDao after a close builds a fresh one.
 */
package com.tormetia.appregistration.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.network.diagnostics.models.NetworkCheck;

import java.sql.SQLException;

public class DeviceDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "device.db";
    /**
     * Raising this number makes the next open call onUpgrade, which drops and recreates every
     * table in tableClasses, so stored Device rows are lost.
     */
    private static final int DB_VERSION = 9;

    private static DeviceDBHelper helper;

    private Class<?>[] tableClasses = {Device.class};

    private DeviceDao deviceDao;

    public DeviceDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static DeviceDBHelper getDeviceDBHelper(Context context) {
        // Only the first call's context is used; later calls return the cached instance whatever
        // context they pass.
        if (helper == null) {
            helper = new DeviceDBHelper(context);
            helper.getWritableDatabase();
        }

        return helper;
    }

    @Override
    public void close() {
        super.close();
        this.deviceDao = null;
    }

    @Override
    protected void finalize() throws Throwable {
        close();

        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.d(NetworkCheck.class.getSimpleName(), "on create");

        try {
            // One table per class in tableClasses; a SQLException is logged and swallowed, so the
            // database still opens with the table possibly missing.
            for (Class<?> clz : tableClasses) {
                TableUtils.createTable(connectionSource, clz);
            }
        } catch (SQLException e) {
            Log.e(DeviceDBHelper.class.getSimpleName(), "OnCreate, unable to create databases: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(NetworkCheck.class.getSimpleName(), "on upgrade");
        //TODO --- change this so we dont have to drop
        try {
            // The true flag ignores errors from a table that does not exist; oldVersion and
            // newVersion are not consulted, so every upgrade rebuilds from scratch through
            // onCreate.
            for (Class<?> clz : tableClasses)
                TableUtils.dropTable(connectionSource, clz, true);

            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DeviceDBHelper.class.getSimpleName(), "OnUpgrade, unable to create databases: " + e.getMessage());
        }
    }

    public DeviceDao getDeviceDao() {
        if (deviceDao == null) {
            try {
                // If getDao throws, the exception is only logged and deviceDao stays null, so this
                // method returns null.
                deviceDao = new DeviceDao(getDao(Device.class));
            } catch (SQLException e) {
                Log.e(DeviceDBHelper.class.getSimpleName(), "unable to create dao: " + e.getMessage());
            }
        }

        return deviceDao;
    }
}
