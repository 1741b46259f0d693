/*
 * Defines the schema of the local SQLite database. Table and column names are public constants,
 * and the CREATE statements are built by joining them together. Android's SQLiteOpenHelper calls
 * onCreate when the database file does not exist yet, which runs every create statement. When the
 * stored version is older than DATABASE_VERSION, it calls onUpgrade, which drops every table and
 * rebuilds them through onCreate, so stored rows do not survive an upgrade. Other classes use the
 * name constants to address these tables and columns.
 */
package com.tormetia.aem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

  	/* Database properties */
  	public static final String DATABASE_NAME = "logging.db";
  	/**
  	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older
  	 * version, which wipes all existing data.
  	 */
  	public static final int DATABASE_VERSION = 24; 
  	
  	/**
  	 * Shared by every table as its id column and used as the target of each foreign key.
  	 */
  	public static final String COLUMN_ID = "id";
  	
  	/* Log table table properties - A table with references to device status */
  	public static final String TABLE_LOG = "Log";
  	/**
  	 * The column has the same name as the DeviceStatus table and holds the id of a DeviceStatus
  	 * row.
  	 */
  	public static final String COLUMN_DEVICE_STATUS_FK = "DeviceStatus";
  	  	
  	/* DeviceStatus table properties */
  	public static final String TABLE_DEVICE_STATUS = "DeviceStatus";
  	public static final String COLUMN_BATTERY_LEVEL = "BatteryLevel";	
	public static final String COLUMN_BATTERY_STATUS = "BatteryStatus";	
	public static final String COLUMN_CELL_IP_ADDRESS = "CellIPAddress";	
	/**
	 * COLUMN_KNOWN_PROCESSES_FK holds the same string, but only this constant appears in the
	 * create statement, so DeviceStatus has one KnownProcesses column, of type text.
	 */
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
	/**
	 * Holds the id of a MemoryStats row and is declared as a foreign key in the DeviceStatus
	 * create statement.
	 */
	public static final String COLUMN_MEMORY_STATUS_FK = "MemoryStats";								
	public static final String COLUMN_KNOWN_PROCESSES_FK = "KnownProcesses";					
	public static final String COLUMN_STORAGE_STATS_FK = "StorageStats";					
	public static final String COLUMN_LOCATION = "location";					
	public static final String COLUMN_CRASH = "crash";						
	public static final String COLUMN_UPTIME = "uptime";		
	public static final String COLUMN_OS_VERSION = "osVersion";	
	public static final String COLUMN_APP_VERSION = "appVersion";  
	
	/* Known process table properties */

	public static final String TABLE_KNOWN_PROCESSES = "KnownProcesses";
	public static final String COLUMN_PROCESS = "Process";	
	
	/* Memory Status table properties */

	public static final String TABLE_MEMORY_STATS = "MemoryStats";
	public static final String COLUMN_TOTAL = "Total";	
	public static final String COLUMN_FREE = "Free";
	public static final String COLUMN_USED = "Used";	
	
	/* Storage Status table properties */

	public static final String TABLE_STORAGE_STATS = "StorageStats";
	/**
	 * These reuse the strings "Total" and "Free" from the memory columns, which works because they
	 * belong to a different table.
	 */
	public static final String COLUMN_STORAGE_TOTAL = "Total";	
	public static final String COLUMN_STORAGE_FREE = "Free";  
	
	/* Schedule table */
	public static final String TABLE_SCHEDULE = "Schedule";
	public static final String COLUMN_LAST_LOG_TIME = "LastLogTime";
	public static final String COLUMN_LAST_STATS_PUSH_TIME = "LastStatsPushTime";
	public static final String COLUMN_LAST_LOGS_PUSH_TIME = "LastLogsPushTime";
	public static final String COLUMN_LAST_HEART_BEAT_TIME = "LastHeartBeatTime";
	public static final String COLUMN_LAST_COMPLIANCE_TIME = "LastComplianceTime";
	
	/* Heartbeat table */
	public static final String TABLE_HEARTBEAT = "Heartbeat";
	public static final String COLUMN_VALUE = "Value";
	
  	/* Creation statements */
	private static final String CREATE_HEARTBEAT_TABLE = "create table " + TABLE_HEARTBEAT + "(" + COLUMN_ID
            + " integer primary key autoincrement, " 
            + COLUMN_VALUE + " text);";
	
	/**
	 * A Log row holds nothing but its own id and a reference to one DeviceStatus row.
	 */
	private static final String CREATE_LOG_TABLE = "create table " + TABLE_LOG + "(" + COLUMN_ID
            + " integer primary key autoincrement, " 
            + COLUMN_DEVICE_STATUS_FK + " integer, "
            + "FOREIGN KEY (" + COLUMN_DEVICE_STATUS_FK + ") REFERENCES " + TABLE_DEVICE_STATUS + " (" + COLUMN_ID + "));";
  	
  	/**
  	 * Levels, load and signal strengths are real, the uptime and the foreign keys are integer, and
  	 * everything else is text. The FOREIGN KEY clauses come last because SQLite expects table
  	 * constraints after all column definitions.
  	 */
  	private static final String CREATE_DEVICE_STATUS_TABLE = "create table " + TABLE_DEVICE_STATUS + "(" + COLUMN_ID
      + " integer primary key autoincrement, " 
      + COLUMN_BATTERY_LEVEL + " real,"
	  + COLUMN_BATTERY_STATUS + " text,"
	  + COLUMN_CELL_IP_ADDRESS + " text,"
	  + COLUMN_KNOWN_PROCESSES + " text,"
	  + COLUMN_PROCESSOR_LOAD + " real,"
	  + COLUMN_UPTIME_STATS + " real,"
	  + COLUMN_WIFI_IP_ADDRESS + " text,"
	  + COLUMN_WIFI_MAC + " text,"
	  + COLUMN_CELL_SIGNAL_STRENGTH + " real,"
	  + COLUMN_MEMORY_STATUS_FK + " integer,"
	  + COLUMN_REACHABILITY + " text,"
	  + COLUMN_TIMESTAMP + " text,"
	  + COLUMN_ROOTED + " text,"
	  + COLUMN_SSID + " text,"
	  + COLUMN_LOCATION + " text,"
	  + COLUMN_CRASH + " text,"
	  + COLUMN_UPTIME + " integer,"
 	  + COLUMN_OS_VERSION + " text,"
 	  + COLUMN_APP_VERSION + " text,"
 	  + COLUMN_WIFI_SIGNAL_STRENGTH + " real," 
 	  + COLUMN_STORAGE_STATS_FK + " integer, "
	  + "FOREIGN KEY (" + COLUMN_MEMORY_STATUS_FK + ") REFERENCES " + TABLE_MEMORY_STATS + " (" + COLUMN_ID + "), "
	  + "FOREIGN KEY (" + COLUMN_STORAGE_STATS_FK + ") REFERENCES " + TABLE_STORAGE_STATS + " (" + COLUMN_ID + "));";
  	
  	/**
  	 * Unlike the other tables, id here is a plain integer with no primary key, so several rows may
  	 * share an id, for example one row per process under the same id.
  	 */
  	private static final String CREATE_KNOWN_PROCESSES_TABLE = "create table " + TABLE_KNOWN_PROCESSES + " (" 
  		+ COLUMN_ID + " integer,"
  		+ COLUMN_PROCESS + " text);";

 	private static final String CREATE_MEMORY_STATS_TABLE = 
 		"create table " + TABLE_MEMORY_STATS + " (" 
  		+ COLUMN_ID + " integer primary key autoincrement,"
 		+ COLUMN_TOTAL + " integer, "
 		+ COLUMN_FREE + " integer, "
 		+ COLUMN_USED + " integer);";
 	
 	private static final String CREATE_STORAGE_STATS_TABLE = 
 		"create table " + TABLE_STORAGE_STATS + " ("
 		+ COLUMN_ID + " integer primary key autoincrement,"
 		+ COLUMN_STORAGE_FREE + " integer, "
 		+ COLUMN_STORAGE_TOTAL + " integer); "; 
 		
 		/**
 		 * Each last-run time is stored as text, and no format is enforced by the schema.
 		 */
 		private static final String CREATE_SCHEDULE_TABLE = 
 		"create table " + TABLE_SCHEDULE + " ("
 		+ COLUMN_ID + " integer primary key autoincrement,"
 		+ COLUMN_LAST_LOG_TIME + " text, "
 		+ COLUMN_LAST_LOGS_PUSH_TIME + " text, "
 		+ COLUMN_LAST_STATS_PUSH_TIME + " text, "
 		+ COLUMN_LAST_HEART_BEAT_TIME + " text,"
 		+ COLUMN_LAST_COMPLIANCE_TIME + " text);";
  	
  	/**
  	 * IF EXISTS keeps the drop from failing when a table is already missing, for example one added
  	 * in a later schema.
  	 */
  	private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
  	
  	public SQLHelper(Context context) {
  		// A null cursor factory means queries return SQLite's default cursors.
  		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

  	@Override
  	public void onCreate(SQLiteDatabase database) {
  		// SQLite accepts a foreign key that names a table not created yet, so Log and DeviceStatus
  		// can be created before MemoryStats and StorageStats.
  		database.execSQL(CREATE_HEARTBEAT_TABLE);
  		database.execSQL(CREATE_LOG_TABLE);
  		database.execSQL(CREATE_DEVICE_STATUS_TABLE); 	
  		database.execSQL(CREATE_MEMORY_STATS_TABLE);
  		database.execSQL(CREATE_STORAGE_STATS_TABLE); 
  		database.execSQL(CREATE_KNOWN_PROCESSES_TABLE);
  		database.execSQL(CREATE_SCHEDULE_TABLE);
  	}
  	
  	@Override
  	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  		// oldVersion and newVersion are ignored, so every upgrade drops all seven tables and
  		// recreates them empty.
  		db.execSQL(DROP_TABLE + TABLE_HEARTBEAT);
  		db.execSQL(DROP_TABLE + TABLE_MEMORY_STATS);
  		db.execSQL(DROP_TABLE + TABLE_STORAGE_STATS);
  		db.execSQL(DROP_TABLE + TABLE_DEVICE_STATUS);
  		db.execSQL(DROP_TABLE + TABLE_KNOWN_PROCESSES);
  		db.execSQL(DROP_TABLE + TABLE_LOG);
  		db.execSQL(DROP_TABLE + TABLE_SCHEDULE);
	    onCreate(db);	    
  	}
}
