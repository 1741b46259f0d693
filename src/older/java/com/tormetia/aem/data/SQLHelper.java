/*
 * Defines and creates the SQLite schema for the AEM logging database. Each Log row points to one
 * DeviceStatus snapshot, which in turn points to a MemoryStats row and a StorageStats row;
 * KnownProcesses and Schedule are not linked by keys. SQLiteOpenHelper calls onCreate when the
 * database file is new and onUpgrade when the stored version is lower than DATABASE_VERSION. The
 * upgrade drops every table and rebuilds it, so all stored rows are lost.
 */
package com.tormetia.aem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper
{

	public static final String DATABASE_NAME = "logging.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops and recreates all six
	 * tables.
	 */
	public static final int DATABASE_VERSION = 21;

	public static final String COLUMN_ID = "id";

	public static final String TABLE_LOG = "Log";
	public static final String COLUMN_DEVICE_STATUS_FK = "DeviceStatus";

	public static final String TABLE_DEVICE_STATUS = "DeviceStatus";
	public static final String COLUMN_BATTERY_LEVEL = "BatteryLevel";
	public static final String COLUMN_BATTERY_STATUS = "BatteryStatus";
	public static final String COLUMN_CELL_IP_ADDRESS = "CellIPAddress";
	public static final String COLUMN_KNOWN_PROCESSES = "KnownProcesses";
	public static final String COLUMN_PROCESSOR_LOAD = "ProcessorLoad";
	public static final String COLUMN_UPTIME_STATS = "UptimeStats";
	public static final String COLUMN_WIFI_IP_ADDRESS = "WifiIPAddress";
	public static final String COLUMN_WIFI_MAC = "WifiMAC";
	public static final String COLUMN_CELL_SIGNAL_STRENGTH = "CellSignalStrength";
	public static final String COLUMN_WIFI_SIGNAL_STRENGTH = "WifiSignalStrength";
	public static final String COLUMN_REACHABILITY = "ReachabilityStatus";
	public static final String COLUMN_TIMESTAMP = "TimeStamp";
	public static final String COLUMN_ROOTED = "Rooted";
	public static final String COLUMN_SSID = "SSID";
	public static final String COLUMN_MEMORY_STATUS_FK = "MemoryStats";
	/**
	 * Holds the same string as COLUMN_KNOWN_PROCESSES, so both constants name the one text column
	 * in DeviceStatus.
	 */
	public static final String COLUMN_KNOWN_PROCESSES_FK = "KnownProcesses";
	public static final String COLUMN_STORAGE_STATS_FK = "StorageStats";
	public static final String COLUMN_LOCATION 			= "location";
	public static final String COLUMN_CRASH            	= "crash";
    public static final String COLUMN_UPTIME           	= "uptime";
    public static final String COLUMN_OS_VERSION       	= "osVersion";
    public static final String COLUMN_APP_VERSION      	= "appVersion";

	public static final String TABLE_KNOWN_PROCESSES 	= "KnownProcesses";
	public static final String COLUMN_PROCESS 			= "Process";

	public static final String TABLE_MEMORY_STATS 		= "MemoryStats";
	public static final String COLUMN_TOTAL 			= "Total";
	public static final String COLUMN_FREE 				= "Free";
	public static final String COLUMN_USED 				= "Used";

	public static final String TABLE_STORAGE_STATS 	= "StorageStats";
	/**
	 * Shares the value "Total" with COLUMN_TOTAL; the two constants differ only in which table
	 * they are used with.
	 */
	public static final String COLUMN_STORAGE_TOTAL 	= "Total";
	public static final String COLUMN_STORAGE_FREE 		= "Free";

	public static final String TABLE_SCHEDULE 			= "Schedule";
	public static final String COLUMN_LAST_LOG_TIME 	= "LastLogTime";
	public static final String COLUMN_LAST_STATS_PUSH_TIME = "LastStatsPushTime";
	public static final String COLUMN_LAST_LOGS_PUSH_TIME = "LastLogsPushTime";
	public static final String COLUMN_LAST_HEART_BEAT_TIME = "LastHeartBeatTime";


	/**
	 * Builds "create table Log(id integer primary key autoincrement, DeviceStatus integer, FOREIGN
	 * KEY (DeviceStatus) REFERENCES DeviceStatus (id));", so a Log row holds only its own id and
	 * the id of one DeviceStatus row.
	 */
	private static final String CREATE_LOG_TABLE = "create table " + TABLE_LOG + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_DEVICE_STATUS_FK + " integer, "
			+ "FOREIGN KEY (" + COLUMN_DEVICE_STATUS_FK + ") REFERENCES " + TABLE_DEVICE_STATUS
			+ " (" + COLUMN_ID + ")" + ");";

	/**
	 * Columns marked not null (battery level and status, cell IP, known processes, processor load,
	 * reachability, timestamp, rooted, SSID) must be supplied on every insert, or the insert
	 * fails. The rest, including both foreign keys, may be left null.
	 */
	private static final String CREATE_DEVICE_STATUS_TABLE = "create table " + TABLE_DEVICE_STATUS
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_BATTERY_LEVEL 
            + " real not null," + COLUMN_BATTERY_STATUS + " text not null,"
			+ COLUMN_CELL_IP_ADDRESS + " text not null," + COLUMN_KNOWN_PROCESSES
			+ " text not null," + COLUMN_PROCESSOR_LOAD + " real not null," + COLUMN_UPTIME_STATS
			+ " real," + COLUMN_WIFI_IP_ADDRESS + " text," + COLUMN_WIFI_MAC + " text,"
			+ COLUMN_CELL_SIGNAL_STRENGTH + " real," + COLUMN_MEMORY_STATUS_FK + " integer,"
			+ COLUMN_REACHABILITY + " text not null," + COLUMN_TIMESTAMP + " text not null,"
			+ COLUMN_ROOTED + " text not null," + COLUMN_SSID 
			+ " text not null,"		
			+ COLUMN_LOCATION		+ " text,"		
            + COLUMN_CRASH			+ " text,"
            + COLUMN_UPTIME			+ " integer,"    
            + COLUMN_OS_VERSION		+ " text,"
            + COLUMN_APP_VERSION	+ " text,"
			+ COLUMN_WIFI_SIGNAL_STRENGTH + " real," + COLUMN_STORAGE_STATS_FK + " integer, "
			+ "FOREIGN KEY (" + COLUMN_MEMORY_STATUS_FK + ") REFERENCES " + TABLE_MEMORY_STATS
			+ " (" + COLUMN_ID + "), FOREIGN KEY (" + COLUMN_STORAGE_STATS_FK + ") REFERENCES "
			+ TABLE_STORAGE_STATS + " (" + COLUMN_ID + ")" + ");";

	/**
	 * Yields "create table KnownProcesses (id integer,Process text not null);". The id is not a
	 * key here, so several process rows can share one id and duplicate rows are not rejected.
	 */
	private static final String CREATE_KNOWN_PROCESSES_TABLE = "create table " + TABLE_KNOWN_PROCESSES + " ("
			+ COLUMN_ID + " integer," + COLUMN_PROCESS + " text not null" + ");";

	private static final String CREATE_MEMORY_STATS_TABLE = "create table " + TABLE_MEMORY_STATS + " (" + COLUMN_ID
			+ " integer primary key autoincrement," + COLUMN_TOTAL + " integer not null, "
			+ COLUMN_FREE + " integer not null, " + COLUMN_USED + " integer not null" + ");";

	private static final String CREATE_STORAGE_STATS_TABLE = "create table " + TABLE_STORAGE_STATS + " (" + COLUMN_ID
			+ " integer primary key autoincrement," + COLUMN_STORAGE_FREE + " integer not null, " + COLUMN_STORAGE_TOTAL
			+ " integer not null" + "); ";

	/**
	 * All four times are stored as text and are required, so a Schedule row can only be inserted
	 * with every time set.
	 */
	private static final String CREATE_SCHEDULE_TABLE = "create table " + TABLE_SCHEDULE + " (" + COLUMN_ID
			+ " integer primary key autoincrement," + COLUMN_LAST_LOG_TIME + " text not null, " + COLUMN_LAST_LOGS_PUSH_TIME + " text not null, "
			+ COLUMN_LAST_STATS_PUSH_TIME + " text not null, " + COLUMN_LAST_HEART_BEAT_TIME + " text not null" +");";


	private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

	public SQLHelper(Context context)
	{
		// The null cursor factory selects the default cursors. The database is opened on the first
		// getReadableDatabase or getWritableDatabase call, and the version number then decides
		// whether onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// SQLite accepts a REFERENCES clause that names a table not yet created, so creating Log
		// before DeviceStatus does not fail.
		database.execSQL(CREATE_LOG_TABLE);
		database.execSQL(CREATE_DEVICE_STATUS_TABLE);
		database.execSQL(CREATE_MEMORY_STATS_TABLE);
		database.execSQL(CREATE_STORAGE_STATS_TABLE);		
		database.execSQL(CREATE_KNOWN_PROCESSES_TABLE);
		database.execSQL(CREATE_SCHEDULE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// IF EXISTS keeps the upgrade from failing when a table is absent from the old schema.
		// oldVersion and newVersion are not read, so every upgrade takes this same path.
		database.execSQL(DROP_TABLE + TABLE_MEMORY_STATS);
		database.execSQL(DROP_TABLE + TABLE_STORAGE_STATS);
		database.execSQL(DROP_TABLE + TABLE_DEVICE_STATUS);
		database.execSQL(DROP_TABLE + TABLE_KNOWN_PROCESSES);
		database.execSQL(DROP_TABLE + TABLE_LOG);
		database.execSQL(DROP_TABLE + TABLE_SCHEDULE);		
		// Rebuilds the now-empty tables with the current definitions.
		onCreate(database);
	}
}
