/*
 * Turns a JSON array of setting definitions into list rows. getView builds a SettingsTableViewCell
 * only when there is no row to recycle, then binds it to the entry at each position. Every cell
 * shares the settings state object held when it was built. isEnabled marks only "Pane" entries as
 * selectable, and getItemId uses positions as ids. The setters swap the array, state, context or
 * listener in place.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON array of setting definitions into list rows. Every row shares the same settings
 * state object and click listener.
 */
public class AppSettingsAdapter extends BaseAdapter implements ListAdapter {
	

	private JSONArray settingsArray;
	private JSONObject settings;
	
	private Activity context;
	
	private OnSettingClickedListener settingClicked;
	
	public AppSettingsAdapter(Activity context,JSONArray settings,JSONObject settingsState) {

		this.settingsArray = settings;
		this.context = context;
		this.settings = settingsState;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
			
		SettingsTableViewCell view;
		
		// Rows are recycled: a cell is built once, then given a new setting by setSetting for each
		// position.
		if (convertView == null)
		{			
			convertView = new SettingsTableViewCell(this.context, this.settings, 
							this.settingClicked, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		view = (SettingsTableViewCell)convertView;		
		// Reassigned on every bind, so a listener set after a cell was built still reaches that
		// cell.
		view.clicked = this.settingClicked;
		
		// optJSONObject returns null when the position is past the end or the entry is not an
		// object.
		view.setSetting(this.settingsArray.optJSONObject(position));
		

		return view;
	}

	public int getViewTypeCount() {
		// A single view type means every recycled convertView is a SettingsTableViewCell, so the
		// cast in getView holds.
		return 1;
	}

	public boolean hasStableIds() {
		
		return true;
	}

	public boolean isEmpty() {
		return this.settingsArray.length() == 0;
	}


	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		
		super.unregisterDataSetObserver(observer);
	}

	public boolean areAllItemsEnabled() {
		
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	/**
	 * Only entries whose "Type" is "Pane" count as enabled list items.
	 */
	public boolean isEnabled(int position) {
		JSONObject obj = this.settingsArray.optJSONObject(position);		
		// For example, {"Type":"Pane"} is enabled, while an entry with any other Type, or none, is
		// not.
		return obj.optString("Type").equals("Pane");
	}


	public int getCount() {
		
		return this.settingsArray.length();
	}

	
	public Object getItem(int position) {
		
		// opt returns null for a position outside the array.
		return this.settingsArray.opt(position);
	}

	
	/**
	 * The position doubles as the row id.
	 */
	public long getItemId(int position) {
		
		return position;
	}

	
	public int getItemViewType(int position) {
		return 0;
	}

	public JSONArray getSettingsArray() {
		return settingsArray;
	}

	public void setSettingsArray(JSONArray settings) {
		this.settingsArray = settings;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public void setSettings(JSONObject settingsState) {
		this.settings = settingsState;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public OnSettingClickedListener getSettingClicked() {
		return settingClicked;
	}

	public void setSettingClicked(OnSettingClickedListener settingClicked) {
		this.settingClicked = settingClicked;
	}	
}
