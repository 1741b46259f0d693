/*
 * Shows one list of settings under a header. The settings array, the values object and the title
 * can be set before the view exists; onCreateView applies what was set, and later setters update
 * the live views. Each rebuild makes a new AppSettingsAdapter from the array, the values and the
 * click listener. While the fragment exists it listens for the InvalidateTable broadcast and
 * rebuilds the list at the same scroll position.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragment extends Fragment {
	

	
	TextView header;
	ListView settingsList;
	JSONArray settingsArray;
	JSONObject settings;
	String title;
	/**
	 * Only stored and returned by this class.
	 */
	int transactionId;
	
	OnSettingClickedListener settingClickedlistener;
	
	
	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	
	
	public void onAttach(Activity activity) {		
		super.onAttach(activity);	
		
		Log.i("AppSettingsFragment", "onAttach " + this + ", " + activity);
		
	}

	@Override
	public void onDetach() {
		super.onDetach();	
		
		Log.i("AppSettingsFragment", "onDettach " + this);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		// Layout and view ids are looked up by name at run time, so resources with these names
		// must exist in the app's package.
		int id = this.getResources().getIdentifier("app_settings_fragment", "layout",
				this.getActivity().getPackageName());
		
		int headerId = this.getResources().getIdentifier("sub_section_text_view", "id",
				this.getActivity().getPackageName());
		
		int listId = this.getResources().getIdentifier("settings_list", "id",
				this.getActivity().getPackageName());
		
		Log.i(getClass().getSimpleName(),"onCreateView");
		
		View v = inflater.inflate(this.getResources().getLayout(id), container, false);	
		
		this.header = (TextView)v.findViewById(headerId);		
		this.settingsList = (ListView)v.findViewById(listId);		
		// FOCUS_AFTER_DESCENDANTS lets widgets inside rows take focus before the list itself does.
		this.settingsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		
		// Values set before the view existed are applied now.
		if (this.settingsArray != null)
			this.setUpAdapter(this.settingsArray);
		
		if (this.title != null)
			this.header.setText(title);	
		
		// Registered in each onCreateView and unregistered in onDestroy.
		this.getActivity().registerReceiver(invalidateReciever, new IntentFilter("com.tormetia.asm.view.InvalidateTable"));

		return v;
	}
	
	BroadcastReceiver invalidateReciever = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (settingsArray == null)
				return;
			// Records the first visible row and its pixel offset so the rebuilt list opens at the
			// same place; row 4 scrolled 12 px up gives index 4 and top -12.
			int index = settingsList.getFirstVisiblePosition();
	        View v = settingsList.getChildAt(0);
	        int top = (v == null) ? 0 : v.getTop();
	        
			setUpAdapter(settingsArray);
			 
			settingsList.setSelectionFromTop(index, top);
			
		}		
	};
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		try {
			// Unregistering throws if the receiver was never registered, for example when no view
			// was created, so any error here is ignored.
			this.getActivity().unregisterReceiver(this.invalidateReciever);
		}
		catch(Exception ex) {
			
		}
	}
	
	public void setHeaderText(String header) {
		
		this.title = header;
		
		if (this.header != null)
			this.header.setText(header);		
	}
	
	
	public void setSettingsArray(JSONArray settings) {
		
		this.settingsArray = settings;
		
		if (this.settingsList != null)
			this.setUpAdapter(settings);	
	}
	
	/**
	 * Needs settingsList to exist, which every caller here checks first. A new adapter is built
	 * each time so it picks up the current values and listener.
	 */
	public void setUpAdapter(JSONArray settings) {		
		
		Log.i(getClass().getSimpleName(),"setUpAdapter");		
		AppSettingsAdapter adapter = new AppSettingsAdapter(this.getActivity(), settings,
				this.settings);				
		
		adapter.setSettingClicked(this.settingClickedlistener);
		
		this.settingsList.setAdapter(adapter);		
		
		this.settingsList.invalidate();
	}
	
	
	/**
	 * The values are read only when the adapter is next built; setting them does not refresh the
	 * list.
	 */
	public void setSettings(JSONObject settings) {
		
		this.settings = settings;
	}
	
	public void setOnSettingClickedListener(OnSettingClickedListener listener) {
		
		this.settingClickedlistener = listener;
		
		// Passes the listener to an existing adapter so the list need not be rebuilt; its rows
		// take it when they are bound again.
		if ((this.settingsList != null) && 
				(this.settingsList.getAdapter() != null)) {
			((AppSettingsAdapter)(this.settingsList.getAdapter())).setSettingClicked(
					this.settingClickedlistener);
			((AppSettingsAdapter)(this.settingsList.getAdapter())).notifyDataSetChanged();
		}
	}
}
