/*
 * Keeps string key/value pairs in the log database, where each key is meant to map to one row.
 * Static helpers look up the DAO through LogDBHelper, find a row by the "key" column, and insert,
 * update or delete it. Two getInfoAsMap variants return the whole table as a map and differ in
 * what they return when the table is empty.
 */
package com.tormetia.aem.data.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.CustomData;
import com.tormetia.aem.data.persistence.LogDBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDataDao extends RuntimeExceptionDao<CustomData, Integer> {

    public CustomDataDao(Dao<CustomData, Integer> dao) {
        super(dao);
    }

    /**
     * A null value deletes the key's row if one exists and does nothing otherwise; a non-null
     * value updates the found row or creates a new one.
     */
    public static void addCustomData(Context context, String key, String value) {
        CustomDataDao dao = getCustomDataDao(context);
        CustomData object = getObjectForKey(dao, key);
        if(value == null) {
            if(object != null) {
                dao.delete(object);
            }
        } else {
            if(object != null) {
                object.setValue(value);
            } else {
                object = new CustomData(key, value);
            }
            // Handles both cases: an existing row is updated by its id, while a new object without
            // an id is inserted.
            dao.createOrUpdate(object);
        }
    }

    public static CustomData getCustomData(Context context, String key) {
        CustomDataDao dao = getCustomDataDao(context);
        return getObjectForKey(dao, key);
    }

    private static CustomDataDao getCustomDataDao(Context context) {
        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        return logDBHelper.getCustomDataDao();
    }

    private static CustomData getObjectForKey(CustomDataDao dao, String key) {
        // Matches on the column named "key"; the string must stay in step with CustomData's column
        // name.
        List<CustomData> queryForEq = dao.queryForEq("key", key);
        CustomData object = null;
        // Only the first match is used, so if duplicates exist for a key, later rows are ignored
        // and never updated.
        if(queryForEq.size() > 0) {
            object = queryForEq.get(0);
        }

        return object;
    }

    /**
     * Iterates the DAO directly and returns null instead of an empty map when there are no
     * entries. For duplicate keys, the row read last wins.
     */
    public static Map<String, String> getInfoAsMap(Context context) {
        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        CustomDataDao dao = logDBHelper.getCustomDataDao();
        Map<String, String> map = new HashMap<String, String>();
        for(CustomData data : dao) {
            map.put(data.getKey(), data.getValue());
        }
        if(map.size() == 0) {
            map = null;
        }
        return map;
    }

    /**
     * Unlike the Context overload, this returns an empty map, not null, when the table is empty.
     */
    public static Map<String, String> getInfoAsMap(LogDBHelper logDBHelper) {
        CustomDataDao dao = logDBHelper.getCustomDataDao();
        Map<String, String> map = new HashMap<String, String>();
        for(CustomData data : dao.queryForAll()) {
            map.put(data.getKey(), data.getValue());
        }

        return map;
    }
}
