/*
 * Shows a list of settings from a JSON array in a ListView. Each time the list is set up, a new
 * AppSettingsAdapter is built from the array, the settings object and the click listener. Data may
 * arrive before or after the view exists: setSettingsArray keeps the array, and onCreateView uses
 * it once the list is made. A receiver for the pull-finished broadcast rebuilds the adapter while
 * keeping the scroll position. Layout and view ids are looked up by name at runtime.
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

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragment extends Fragment {

	ListView settingsList;
	JSONArray settingsArray;
	JSONObject settings;
	OnSettingClickedListener settingClickedlistener;
	
	/**
	 * Rebuilds the list when a pull finishes and keeps the scroll. It saves the first visible row
	 * and the pixel offset of its top, for example row 5 at -30, then puts row 5 back at -30 once
	 * the new adapter is set.
	 */
	BroadcastReceiver invalidateReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (settingsArray == null)
				return;
			int index = settingsList.getFirstVisiblePosition();
			View v = settingsList.getChildAt(0);
			// With no child on screen, such as an empty list, the offset falls back to 0.
			int top = (v == null) ? 0 : v.getTop();
			setUpAdapter(settingsArray);

			settingsList.setSelectionFromTop(index, top);
		}

	};
	
	int transactionId;
	
	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public AppSettingsFragment(){
		super();
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        Log.i("AppSettingsFragment", "onAttach " + this + ", " + activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        Log.i("AppSettingsFragment", "onDettach "  + this);
    }
    
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		int settingsFrag = getResources().getIdentifier("app_settings_fragment", "layout", getActivity().getPackageName());
		int listId = getResources().getIdentifier("settings_list", "id",getActivity().getPackageName());
		
		Log.i(getClass().getSimpleName(), "onCreateView");
		
		View fragmentView = inflater.inflate(getResources().getLayout(settingsFrag), container, false);
		settingsList = (ListView)fragmentView.findViewById(listId);
		
		settingsList.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

		
		if(settingsArray != null){
			setUpAdapter(settingsArray);
		}
		
		// The receiver is registered each time the view is made and is unregistered only in
		// onDestroy.
		getActivity().registerReceiver(invalidateReciever, new IntentFilter(MokiASM.NOTIFICATION_PULL_FINISHED));
		
		return fragmentView;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		try{
			// Any exception from unregistering is ignored, for example when onCreateView never ran
			// and nothing was registered.
			getActivity().unregisterReceiver(invalidateReciever);
		}catch(Exception e){}
	}

	public void setSettingsArray(JSONArray settingsArray) {
		this.settingsArray = settingsArray;
		// Before the view exists only the array is stored; onCreateView builds the adapter from it
		// later.
		if(settingsList != null){
			setUpAdapter(settingsArray);
		}
	}

	/**
	 * The settings object and the listener are read at this moment, so a later setSettings call
	 * only takes effect on the next rebuild.
	 */
	public void setUpAdapter(JSONArray settingsArray) {
		Log.i(getClass().getSimpleName(), "setUpAdapter");
		AppSettingsAdapter adapter = new AppSettingsAdapter(getActivity(), settingsArray, settings);
		adapter.setSettingClicked(settingClickedlistener);
		settingsList.setAdapter(adapter);
		settingsList.invalidate();
	}

	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	public void setOnSettingClickedListener(
			OnSettingClickedListener onSettingClickedListener) {
		this.settingClickedlistener = onSettingClickedListener;
		
		// Passes the listener to the adapter already shown, so the list does not have to be
		// rebuilt; its rows take it when they are bound again.
		if(settingsList != null && settingsList.getAdapter() != null){
			((AppSettingsAdapter)settingsList.getAdapter()).setSettingClicked(settingClickedlistener);
			((AppSettingsAdapter)settingsList.getAdapter()).notifyDataSetChanged();
		}
	}

}
