/*
 * Shows one settings group, or the enrollment view, full screen in portrait, through the
 * AppSettingsHolderFragment in its layout. The group and its Values arrive as JSON strings in the
 * intent or in saved state, and are saved again so a recreation rebuilds the same list. In
 * landscape it closes at once, since the settings activity shows groups beside its own list there.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsHolderActivity extends Activity {
	
	JSONObject group;
	JSONObject editedSettings;
	AppSettingsHolderFragment appSettingsHolderFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		if (this.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
		
			this.finish();
		}
		else {
			int id = this.getResources().getIdentifier("settings_holder_activity",
					"layout", this.getPackageName());
			
			this.setContentView(id);		
		
			int holderId = this.getResources().getIdentifier("app_settings_holder_fragment",
					"id", this.getPackageName());
			
			// Looked up by id right after setContentView, not added by a transaction.
			this.appSettingsHolderFragment = (AppSettingsHolderFragment)this.getFragmentManager().findFragmentById(holderId);
			
			
			boolean enrollment = this.getIntent().getBooleanExtra("enrollment", false);
			if (!enrollment) {
				try {
					
					// Saved state takes priority, so edits made before a recreation are not
					// replaced by the values first sent in the intent.
					if ((savedInstanceState != null) && (savedInstanceState.getString("group") != null)) {					
						this.group = new JSONObject(savedInstanceState.getString("group"));
						this.editedSettings = new JSONObject(savedInstanceState.getString("settings"));						
					}
					else {				
						Bundle b = this.getIntent().getExtras();
				
						this.group = new JSONObject(b.getString("group"));
						this.editedSettings = new JSONObject(b.getString("settings"));
					}
				}
				catch(JSONException ex) {
					Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
				}				

				// popToFirst clears any lists or views the fragment kept before the group's list
				// is shown.
				this.appSettingsHolderFragment.popToFirst();
				this.appSettingsHolderFragment.setSettings(this.editedSettings);
				this.appSettingsHolderFragment.setHeaderText(this.group.optString("Title"));
				this.appSettingsHolderFragment.setSettingsArray(this.group.optJSONArray("Settings"));			
				this.appSettingsHolderFragment.showSettings();
			} else {
				this.appSettingsHolderFragment.showEnrollment();
			}
		}
				
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	
		 // Both stay null for the enrollment view, so nothing is saved for it.
		 if (this.group != null) {
			 outState.putString("group", this.group.toString());			 
		 }
		 
		 if (this.editedSettings != null) {
			 outState.putString("settings", this.editedSettings.toString());
		 }
		 
		 super.onSaveInstanceState(outState);
	}

	
}
