/*
 * Stores and reads string values in the Heartbeat table. It uses the database connection and the
 * open/close methods inherited from CommonDataAccesss. Callers open the connection, then save,
 * read or delete, then close; logBreadCrumb performs that whole sequence for one value.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.tormetia.aem.data.SQLHelper;

import java.util.ArrayList;
import java.util.List;

public class BreadCrumbDataAccess extends CommonDataAccesss {
		
	private static final String TAG = "BreadCrumbDataAccess";	
	
	/* Declared in the order in which the columns appear in the datatable */
	private String[] allHeartbeatFields = {SQLHelper.COLUMN_ID, SQLHelper.COLUMN_VALUE};

	public BreadCrumbDataAccess(Context context) {
		super(context);
	}	
	
	public void save(String value) {
		
		android.util.Log.i(TAG, "saving value " + value);
		
		ContentValues logValues = new ContentValues();
	    logValues.put(SQLHelper.COLUMN_VALUE, value);	    
	    // database is the inherited connection, so open() must already have been called.
	    database.insert(SQLHelper.TABLE_HEARTBEAT, null, logValues);
	}
	
	public List<String> findAll() {
		
		android.util.Log.i(TAG, "Retrieving all logs");
		
		List<String> values = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = database.query(SQLHelper.TABLE_HEARTBEAT, 
					allHeartbeatFields, null, null, null, null, null);
		    if (cursor.moveToFirst()) {
		        do {
		        	// Index 1 is the Value column because allHeartbeatFields lists id first. The
		        	// rows come back in whatever order the query returns them, since no ordering
		        	// is given.
		        	values.add(cursor.getString(1));
		        } while (cursor.moveToNext());
		    }
		} finally {
			// cursor is still null if query throws, so close is guarded.
			if (cursor != null) {
				cursor.close();
			}
		}		
		
	    return values;
	}
	
	public void deleteAll() {
		database.delete(SQLHelper.TABLE_HEARTBEAT, null, null);
	}

	/**
	 * Opens a new connection on every call. An SQLException from open or save is logged and
	 * swallowed, and close runs in every case.
	 */
	public static void logBreadCrumb(String log, Context context)  {
		BreadCrumbDataAccess breadCrumbDataAccess = new BreadCrumbDataAccess(context);
		try {	
			breadCrumbDataAccess.open();			
			breadCrumbDataAccess.save(log);
		} catch (SQLException exception) {
			android.util.Log.i(TAG, exception.getMessage(), exception);
		} finally
        {
			breadCrumbDataAccess.close();	
        }	
	}
}
