/*
 * Opens the diagnostics SQLite database through ORMLite, creates the NetworkCheck, PingStats and
 * HostStats tables, and hands out one cached DAO per table. onCreate builds the tables listed in
 * tableClasses, and onUpgrade drops and rebuilds them, so any version change discards stored
 * checks. Each getter builds its DAO on the first call and reuses it until close clears the cache.
 * NetworkCheckDao receives this helper so it can reach the ping and host DAOs when saving or
 * loading a check.
 */
package com.tormetia.network.diagnostics.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.network.diagnostics.storage.dao.HostStatsDao;
import com.tormetia.network.diagnostics.storage.dao.NetworkCheckDao;
import com.tormetia.network.diagnostics.storage.dao.PingStatsDao;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Database helper for stored network checks and their ping and host stats
 */
public class NetworkCheckDBHelper extends OrmLiteSqliteOpenHelper {

    private static String DIAGNOSTICS_DB_NAME = "diagnostics.sqlite";
    /**
     * Raising this number makes the open helper call onUpgrade on existing installs, which wipes
     * all three tables.
     */
    private static int DB_VERSION = 9;

    /**
     * Tables are created in this order and dropped in the same order; onCreate and onUpgrade both
     * walk this array.
     */
    private static final Class<?>[] tableClasses = {NetworkCheck.class, PingStats.class, HostStats.class};

    private NetworkCheckDao networkCheckDao = null;
    private HostStatsDao hostStatsDao = null;
    private PingStatsDao pingStatsDao = null;

    public NetworkCheckDBHelper(Context context) {
        super(context, DIAGNOSTICS_DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.d(NetworkCheck.class.getSimpleName(), "on create");
        try {
            for (Class<?> tableClass : tableClasses) {
                TableUtils.createTable(connectionSource, tableClass);
            }
        } catch (SQLException e) {
            // Failures are logged rather than rethrown, so opening the database continues even if
            // a table was not created.
            Log.e(NetworkCheckDBHelper.class.getSimpleName(), "unable to create databases: " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(NetworkCheck.class.getSimpleName(), "on upgrade");

        try {

            for (Class<?> tableClass : tableClasses) {
                // The true argument tells TableUtils to ignore errors, so a table that does not
                // exist yet does not stop the loop.
                TableUtils.dropTable(connectionSource, tableClass, true);
            }
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(NetworkCheckDBHelper.class.getSimpleName(), "unable to create databases: " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void close() {
        // The DAOs are cleared after closing so the next getter builds fresh ones instead of
        // reusing ones tied to the closed connection.
        super.close();
        networkCheckDao = null;
        pingStatsDao = null;
        hostStatsDao = null;
    }

    public NetworkCheckDao getNetworkCheckDao() {
        // Built lazily and cached; if getDao throws, the field stays null, this call returns null
        // and the next call tries again. The other two getters behave the same way.
        if (networkCheckDao == null) {
            try {
                networkCheckDao = new NetworkCheckDao(getDao(NetworkCheck.class), this);
            } catch (SQLException e) {
                Log.e(NetworkCheckDBHelper.class.getSimpleName(), "unable to create dao: " + Arrays.toString(e.getStackTrace()));
            }
        }
        return networkCheckDao;
    }

    public HostStatsDao getHostStatsDao() {
        if (hostStatsDao == null) {
            try {
                hostStatsDao = new HostStatsDao(getDao(HostStats.class));
            } catch (SQLException e) {
                Log.e(NetworkCheckDBHelper.class.getSimpleName(), "unable to create dao: " + Arrays.toString(e.getStackTrace()));
            }
        }
        return hostStatsDao;
    }

    public PingStatsDao getPingStatsDao() {
        if (pingStatsDao == null) {
            try {
                pingStatsDao = new PingStatsDao(getDao(PingStats.class));
            } catch (SQLException e) {
                Log.e(NetworkCheckDBHelper.class.getSimpleName(), "unable to create dao: " + Arrays.toString(e.getStackTrace()));
            }
        }
        return pingStatsDao;
    }
}
