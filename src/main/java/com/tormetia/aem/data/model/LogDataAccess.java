/*
 * Persists a Log and its nested device snapshot across five tables, and rebuilds those objects
 * when reading them back. save writes the memory and storage rows first, then the DeviceStatus row
 * that holds their generated ids, then one KnownProcesses row per process name keyed by the
 * DeviceStatus id, and finally a Log row pointing at that DeviceStatus. findAll walks the Log
 * table and, through toLog, follows the same ids back out with one query per related table. All
 * access goes through the database field inherited from CommonDataAccesss.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class LogDataAccess extends CommonDataAccesss {


    private static final String TAG = "LogDataAccess";

    public LogDataAccess(Context context) {
        super(context);
    }

    /**
     * Column order matches toLog: index 0 is the Log id and index 1 is the DeviceStatus id it
     * points to.
     */
    private String[] allLogFields = { "id", "DeviceStatus" };

    /**
     * toLog reads these columns by position, so their order is part of the contract: index 12 is
     * the MemoryStats id and 20 the StorageStats id. Reordering or inserting a name shifts every
     * index read there.
     */
    private String[] allDeviceStatusFields = {	"id", "BatteryLevel",
            "BatteryStatus", "CellIPAddress",
            "KnownProcesses", "ProcessorLoad",
            "UptimeStats", "WifiIPAddress",
            "WifiMAC", "CellSignalStrength",
            "ReachabilityStatus", "TimeStamp",
            "MemoryStats", "Rooted", "SSID", "location",
            "crash", "uptime", "osVersion", "appVersion",
            "StorageStats", "WifiSignalStrength"
    };

    /**
     * Index 0 is the row id; toLog reads Total, Free and Used at indexes 1, 2 and 3.
     */
    private String[] allMemoryStatsFields = { "id", "Total", "Free", "Used" };

    /**
     * Index 0 is the row id; toLog reads Total and Free at indexes 1 and 2.
     */
    private String[] allStorageStatsFields = { "id", "Total", "Free" };

    /**
     * The id column here holds the owning DeviceStatus id rather than a unique key, so one status
     * can have many rows; toLog reads Process at index 1.
     */
    private String[] allKnownProcessesFields = { "id", "Process" };

    /**
     * performs a save operation for the Log object provided. Child
     * objects MemoryStats, Storage and DeviceStatus are also persisted.
     */
    public void save(Log log) {

        android.util.Log.i(TAG, "saving Log");

        // Memory and storage rows are inserted before the status row because the ids their inserts
        // return become its MemoryStats and StorageStats columns.
        long memoryId = saveMemoryStats(log);
        long storageId = saveStorageStats(log);

        long devStatusId = saveDeviceStatus(log, memoryId, storageId);
        // This needs devStatusId, so it runs after the status insert; every process row carries
        // that id as its link.
        saveKnownProcesses(devStatusId, log);

        //saving the log
        saveLog(log, devStatusId);

    }

    /**
     * save log object
     */
    private void saveLog(Log log, long devStatusId) {
        ContentValues logValues = new ContentValues();
        // Only the link is stored here; the row's own id is not set, and toLog reads it back as
        // column 0.
        logValues.put("DeviceStatus", devStatusId);
        database.insert("Log", null, logValues);
    }

    /**
     * save the device status log object
     */
    private long saveDeviceStatus(Log log, long memStatsId, long storageStatsId) {

        ContentValues devStatusValues = new ContentValues();

        Log.DeviceStatus devStatus = log.getDeviceStatus();
        devStatusValues.put("BatteryLevel", devStatus.getBatteryLevel());
        devStatusValues.put("BatteryStatus", devStatus.getBatteryStatus());
        devStatusValues.put("CellIPAddress", devStatus.getCellIPAddress());
        devStatusValues.put("KnownProcesses", "1");
        devStatusValues.put("ProcessorLoad", devStatus.getProcessorLoad());
        devStatusValues.put("UptimeStats", devStatus.getDeviceUptime());
        devStatusValues.put("WifiIPAddress", devStatus.getWiFiIPAddress());
        devStatusValues.put("WifiMAC", devStatus.getWiFiMAC());
        devStatusValues.put("CellSignalStrength", devStatus.getCellSignalStrength());
        devStatusValues.put("WifiSignalStrength", devStatus.getWifiSignalStrength());
        devStatusValues.put("ReachabilityStatus", devStatus.getReachabilityStatus());
        devStatusValues.put("TimeStamp", devStatus.getTimeStamp());
        // The isJailBroken value goes into the Rooted column, which toLog reads back with
        // getString at index 13.
        devStatusValues.put("Rooted", devStatus.isJailBroken());
        devStatusValues.put("SSID", devStatus.getSSID());
        devStatusValues.put("location", devStatus.getLocation());
        devStatusValues.put("crash", devStatus.getCrash());
        devStatusValues.put("uptime", devStatus.getUptime());
        devStatusValues.put("osVersion", devStatus.getOSVersion());
        devStatusValues.put("appVersion", devStatus.getAppVersion());
        // These linked ids sit at positions 12 and 20 of allDeviceStatusFields, which is where
        // toLog reads them.
        devStatusValues.put("MemoryStats", memStatsId);
        devStatusValues.put("StorageStats", storageStatsId);

        // The returned row id is passed on as the link for the process rows and the Log row.
        return database.insert("DeviceStatus", null, devStatusValues);
    }

    /**
     * save the known processes log object
     */
    private void saveKnownProcesses(long devStatusId, Log log) {
        String[] knownProcesses = log.getDeviceStatus().getKnownProcesses();
        ContentValues knownProcValues;

        // There is one insert per name; an empty array writes no rows, and toLog then leaves the
        // status's process list unset.
        for(int i =0; i < knownProcesses.length; i ++) {
            knownProcValues = new ContentValues();
            // The status id goes in the id column instead of a new key, so all rows for one status
            // share it and toLog's id query returns all of them.
            knownProcValues.put("id", devStatusId) ;
            knownProcValues.put("Process", knownProcesses[i]);
            database.insert("KnownProcesses", null, knownProcValues);
        }
    }

    /**
     * save the memory stats log object
     */
    private long saveMemoryStats(Log log) {
        ContentValues memoryStatsValues = new ContentValues();

        Log.DeviceStatus.MemoryStats stats = log.getDeviceStatus().getMemory();
        memoryStatsValues.put("Total", stats.getTotal());
        memoryStatsValues.put("Free", stats.getFree());
        memoryStatsValues.put("Used", stats.getUsed());

        // The returned id becomes the MemoryStats value of the status row.
        return database.insert("MemoryStats", null, memoryStatsValues);
    }

    /**
     * save the storage stats log object
     */
    private long saveStorageStats(Log log) {
        ContentValues storageStatsValues = new ContentValues();

        Log.DeviceStatus.Storage stats = log.getDeviceStatus().getStorage();
        storageStatsValues.put("Total", stats.getTotal());
        storageStatsValues.put("Free", stats.getFree());

        // The returned id becomes the StorageStats value of the status row.
        return database.insert("StorageStats", null, storageStatsValues);
    }

    /**
     * used by the service to get all log records
     */
    public List<Log> findAll() {

        android.util.Log.i(TAG, "Retrieving all logs");

        List<Log> allLogs = new ArrayList<Log>();
        Cursor cursor = null;

        try {
            // Every Log row is read with no filter or ordering, so the list follows the order in
            // which the query returns rows.
            cursor = database.query(
                    "Log", // table
                    allLogFields, // column names
                    null, // selections
                    null, // selections args
                    null, // group by
                    null, // having
                    null);

            // moveToFirst is false on an empty table, which leaves the list empty.
            if (cursor.moveToFirst()) {

                while (! cursor.isAfterLast()) {

                    // Each row costs up to four more queries inside toLog.
                    Log log = toLog(cursor);
                    allLogs.add(log);
                    cursor.moveToNext();
                }
            }
        } finally {
            // The close runs even if toLog throws; the null check covers a query that threw before
            // returning a cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return allLogs;
    }

    /**
     * 	Converts  cursor object to Log object
     */
    private Log toLog(Cursor cursor) {

        Log log = new Log();

        // Column 0 is the Log id and column 1 is its DeviceStatus id, per allLogFields.
        log.setId(cursor.getLong(0));

        long devStatusId= cursor.getLong(1);

        Cursor devStatusCursor = null;

        Cursor knwnProcCursor = null;

        Cursor memStatsCursor = null;

        Cursor storageStatsCursor = null;

        try {

            // For example, a Log row whose DeviceStatus is 7 selects the status row with id = 7.
            devStatusCursor = database.query(
                    "DeviceStatus", // table
                    allDeviceStatusFields, // column names
                    "id = " + devStatusId, // selections
                    null, // selections args
                    null, // group by
                    null, // having
                    null);

            // If no status row matches, the Log comes back with only its id set and no
            // DeviceStatus.
            if (devStatusCursor.moveToFirst()) {

                // DeviceStatus is an inner class, so it is created through this Log instance;
                // MemoryStats and Storage below are created the same way through devStatus.
                Log.DeviceStatus devStatus = log.new DeviceStatus();
                devStatus.setId(devStatusId);
                devStatus.setBatteryLevel(devStatusCursor.getDouble(1));
                devStatus.setBatteryStatus(devStatusCursor.getString(2));
                devStatus.setCellIPAddress(devStatusCursor.getString(3));

                // Index 4, the KnownProcesses column, is skipped; process names are loaded from
                // their own table below.
                devStatus.setProcessorLoad(devStatusCursor.getFloat(5));
                devStatus.setDeviceUptime(devStatusCursor.getFloat(6));
                devStatus.setWiFiIPAddress(devStatusCursor.getString(7));
                devStatus.setWiFiMAC(devStatusCursor.getString(8));
                devStatus.setCellSignalStrength(devStatusCursor.getFloat(9));
                devStatus.setReachabilityStatus(devStatusCursor.getString(10));
                devStatus.setTimeStamp(devStatusCursor.getString(11));
                //at index 12 we will have the memory stats id
                devStatus.setJailBroken(devStatusCursor.getString(13));
                devStatus.setSSID(devStatusCursor.getString(14));
                devStatus.setLocation(devStatusCursor.getString(15));
                devStatus.setCrash(devStatusCursor.getString(16));
                devStatus.setUptime(devStatusCursor.getLong(17));
                devStatus.setOSVersion(devStatusCursor.getString(18));
                devStatus.setAppVersion(devStatusCursor.getString(19));
                //at index 20 we will have the storage stats id
                devStatus.setWifiSignalStrength(devStatusCursor.getFloat(21));


                // These two linked ids drive the memory and storage queries that follow.
                long memId= devStatusCursor.getLong(12);
                long storageId= devStatusCursor.getLong(20);

                log.setDeviceStatus(devStatus);


                /** retrieve known processes from db **/

                knwnProcCursor = database.query(
                        "KnownProcesses", // table
                        allKnownProcessesFields, // column names
                        "id = " + devStatusId, // selections
                        null, // selections args
                        null, // group by
                        null, // having
                        null);

                // After moveToFirst the loop reads one name per row and then advances; three
                // stored names, for example, give an array of length 3.
                if (knwnProcCursor.moveToFirst()) {

                    String[] knownProcesses = new String[knwnProcCursor.getCount()];
                    for(int i = 0; i < knownProcesses.length; i++){

                        knownProcesses[i] = knwnProcCursor.getString(1);
                        knwnProcCursor.moveToNext();
                    }

                    devStatus.setKnownProcesses(knownProcesses);
                }

                /** retrieve memory stats from db **/

                memStatsCursor = database.query(
                        "MemoryStats", // table
                        allMemoryStatsFields, // column names
                        "id = " + memId, // selections
                        null, // selections args
                        null, // group by
                        null, // having
                        null);

                // A missing memory row leaves the status without memory stats instead of failing.
                if (memStatsCursor.moveToFirst()) {

                    Log.DeviceStatus.MemoryStats mStats = devStatus.new MemoryStats();
                    mStats.setId(memId);
                    mStats.setTotal(memStatsCursor.getLong(1));
                    mStats.setFree(memStatsCursor.getLong(2));
                    mStats.setUsed(memStatsCursor.getLong(3));

                    devStatus.setMemory(mStats);
                }

                /** retrieve storage stats from db **/

                storageStatsCursor = database.query(
                        "StorageStats", // table
                        allStorageStatsFields, // column names
                        "id = " + storageId, // selections
                        null, // selections args
                        null, // group by
                        null, // having
                        null);

                // A missing storage row likewise leaves storage unset.
                if (storageStatsCursor.moveToFirst()) {

                    Log.DeviceStatus.Storage storageStats = devStatus.new Storage();
                    storageStats.setId(storageId);
                    storageStats.setTotal(storageStatsCursor.getLong(1));
                    storageStats.setFree(storageStatsCursor.getLong(2));

                    devStatus.setStorage(storageStats);

                }
            }
        } finally {
            // Any of the four cursors can still be null if an earlier step threw or the status row
            // was missing, so each one is checked on its own.
            if (devStatusCursor != null) devStatusCursor.close();
            if (knwnProcCursor != null) knwnProcCursor.close();
            if (memStatsCursor != null) memStatsCursor.close();
            if(storageStatsCursor != null) storageStatsCursor.close();
        }

        return log;
    }


    /**
     * used by the service to delete log records
     */
    public void deleteAll() {

        // Clears every row in all five tables with no filter, so no stored log survives.
        database.delete("Log", null, null);
        database.delete("DeviceStatus", null, null);
        database.delete("MemoryStats", null, null);
        database.delete("StorageStats", null, null);
        database.delete("KnownProcesses", null, null);
    }


}
