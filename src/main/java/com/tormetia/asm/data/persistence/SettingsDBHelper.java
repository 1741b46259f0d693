/*
 * Owns the settings.db SQLite database through ORMLite, with a single table for Settings. It hands
 * out a cached SettingsDao built over the ORMLite Dao for Settings, and that DAO keeps a reference
 * back to this helper. getSettingsDBHelper returns one shared instance and opens the database as
 * it creates it, so table creation or upgrade happens then. close drops the DAO, after which
 * getSettingsDao builds a new one.
 */
package com.tormetia.asm.data.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tormetia.asm.data.model.Settings;
import com.tormetia.asm.data.model.dao.SettingsDao;
import com.tormetia.network.diagnostics.models.NetworkCheck;

import java.sql.SQLException;

public class SettingsDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "settings.db";
    /**
     * Raising this makes the next open call onUpgrade, which drops and recreates the Settings
     * table, so stored settings and schema text are lost.
     */
    private static final int DB_VERSION = 1;

    private static SettingsDBHelper helper;

    private Class<?>[] tableClasses = {Settings.class};

    private SettingsDao settingsDao;

    public SettingsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.d(NetworkCheck.class.getSimpleName(), "on create");

        try {
            // Errors are logged and swallowed, so the helper still opens with the table possibly
            // missing.
            for (Class<?> clz : tableClasses) {
                TableUtils.createTable(connectionSource, clz);
            }
        } catch (SQLException e) {
            Log.e(SettingsDBHelper.class.getSimpleName(), "onCreate, unable to create databases: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(NetworkCheck.class.getSimpleName(), "on upgrade");

        try {
            // The true flag ignores errors from a table that does not exist; the version numbers
            // are not consulted, so any upgrade rebuilds from empty.
            for (Class<?> clz : tableClasses)
                TableUtils.dropTable(connectionSource, clz, true);

            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(SettingsDBHelper.class.getSimpleName(), "onUpgrade, unable to create databases: " + e.getMessage());
        }
    }

    public static SettingsDBHelper getSettingsDBHelper(Context context) {
        if (helper == null) {
            // Only the first call's context is used; later calls get the cached instance whatever
            // context they pass.
            helper = new SettingsDBHelper(context);
            helper.getWritableDatabase();
        }

        return helper;
    }

    @Override
    public void close() {
        super.close();
        this.settingsDao = null;
    }

    @Override
    protected void finalize() throws Throwable {
        close();

        super.finalize();
    }

    public SettingsDao getSettingsDao() {
        if (settingsDao == null) {
            try {
                // If getDao throws, the SQLException is only logged and settingsDao stays null, so
                // callers receive null.
                settingsDao = new SettingsDao(getDao(Settings.class),this);
            } catch (SQLException e) {
                Log.e(SettingsDBHelper.class.getSimpleName(), "unable to create dao: " + e.getMessage());
            }
        }

        return settingsDao;
    }
}
