/*
 * Edits a working copy of the stored managed settings through a group list and a detail area.
 * onCreate picks a landscape or portrait layout, attaches the retained group list and fills schema
 * and editedSettings; onResume adds the holder fragment in landscape and gives the schema to the
 * group list. Picking a group shows its settings in the holder fragment in landscape, or starts
 * AppSettingsHolderActivity in portrait and takes the edited Values back in onActivityResult.
 * save() stores and pushes editedSettings, then finishes. The lower methods keep a stack of
 * AppSettingsFragment lists in step with the fragment back stack and the breadcrumbs.
 */
package com.tormetia.asm.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.views.dialogs.IDialogActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsActivity extends IDialogActivity implements AdapterView.OnItemSelectedListener,
		OnSettingClickedListener, FragmentManager.OnBackStackChangedListener {
	
	/**
	 * Tags for finding the fragments again; GROUP_FRAGMENT lets onCreate reuse a retained group
	 * list after the activity is recreated.
	 */
	public static final String HOLDER_FRAGMENT = "holderFragment"; 
	public static final String GROUP_FRAGMENT = "groupFragment"; 
	
	
	public MokiASM asm;
	/**
	 * The Values being edited, shared with AppSettingsHolderActivity, which edits them in place.
	 */
	public static JSONObject settings;
	/**
	 * Visible part of the settings schema; its "Groups" array supplies the entries of the group
	 * list and is indexed by the selected position.
	 */
	public JSONObject schema;
	/**
	 * Working copy of the stored settings; its "Values" object is what the holder fragment or
	 * holder activity edit, and save() writes the whole copy back.
	 */
	public JSONObject editedSettings;
	public AppSettingsHolderFragment appSettingsHolderFragment;
	public GroupListFragment groupListFragment;
	public LinearLayout linearLayout;
	public JSONArray groups;
	/**
	 * Set true in onDestroy so that a selection arriving afterwards starts no fragment work and no
	 * activity.
	 */
	public boolean isDestroyed = false;

	// The settings shown in detailsFrame: a stack of lists (a Pane opens over its parent), or the
	// enrollment or network info view.
	protected FrameLayout detailsFrame;
	protected int containerid;
	protected FragmentManager fragmentManager;
	/**
	 * Shown lists, bottom first; the first is added without a back stack entry, so the size is
	 * kept at one more than the back stack entry count.
	 */
	protected ArrayList<AppSettingsFragment> fragments = new ArrayList<AppSettingsFragment>();
	protected EnrollmentFragment enrollment;
	protected NetworkFragment networkFragment;
	protected boolean enrollmentShowing;
	protected boolean networkInfoShowing;
	private JSONObject values;
	private JSONArray settingsArray;
	private String headerText = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		isDestroyed = false;
		
		FragmentManager fm = getFragmentManager();
		fragmentManager = fm;
		
		// Landscape uses the two-pane layout with settings beside the group list; the portrait
		// layout opens each group in a separate activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int id = getResources().getIdentifier("settings_view", "layout", getPackageName());
			setContentView(id);
		} else {
			int id = getResources().getIdentifier("settings_view_portrait", "layout", getPackageName());
			setContentView(id);
		}
		
		// A retained group list survives a configuration change and is found again by tag, so a
		// new one is made only when none exists.
		this.groupListFragment = (GroupListFragment) fm.findFragmentByTag(GROUP_FRAGMENT);		
		if (this.groupListFragment == null) {
			this.groupListFragment = new GroupListFragment();			
		}
		this.groupListFragment.setRetainInstance(true);		
		
		// The holder fragment is made anew in each onCreate; onPause removes it and onResume adds
		// it again in landscape.
		appSettingsHolderFragment = new AppSettingsHolderFragment();
		this.appSettingsHolderFragment.setRetainInstance(true);
		
		try {	
		
			int id = getResources().getIdentifier("linear_layout", "id", getPackageName());
			this.linearLayout = (LinearLayout)this.findViewById(id);		
			main = (RelativeLayout) findViewById(getResources().getIdentifier("mainview", "id", getPackageName()));
			
			asm = MokiASM.sharedInstance("", this);			
			// Fills schema and editedSettings, which onResume and every selection read.
			initSettings(savedInstanceState);
			int groupListLayoutId = getResources().getIdentifier("group_list_layout", "id", getPackageName());
			
			// Adds the group list only if it is not already attached; executePendingTransactions
			// attaches it at once rather than later.
			if (!groupListFragment.isAdded()) {
				fm.beginTransaction().add(groupListLayoutId, this.groupListFragment, GROUP_FRAGMENT).commit();
				fm.executePendingTransactions();		
			}			
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
		}
		
		FragmentManager.enableDebugLogging(true);	
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so edited fields stay
		// reachable; onDestroy resets the mode.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
	}	
	
	@Override
	protected void onDestroy() {			
		isDestroyed = true;
		
		getWindow().setSoftInputMode(0);
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume " + this + ", " + linearLayout.getChildCount());		 
		
		// The holder fragment is used only in landscape; in portrait AppSettingsHolderActivity
		// takes its place.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FragmentManager fm = getFragmentManager();
			this.appSettingsHolderFragment.setBackstackChangedListener();
			
			Log.i(TAG, "adding holder fragment " + this + "with id " + linearLayout.getId());
			// onPause removed it, so each resume adds it back into the linear layout.
			if (!this.appSettingsHolderFragment.isAdded()) {
				FragmentTransaction trnx = fm.beginTransaction();									
				trnx.add(linearLayout.getId(), appSettingsHolderFragment, HOLDER_FRAGMENT);		
			
				trnx.commit();
				fm.executePendingTransactions();
			}
		}
		
		// Groups are re-read on each resume, since finishedSaving may have replaced the schema
		// meanwhile.
		this.groups = schema.optJSONArray("Groups");					
		this.buildViews();
		
		// Registered here and unregistered in onPause, so these receivers act only while the
		// activity is resumed; finishedReg listens for both registration and unregistration
		// finishing.
		registerReceiver(finishedSaving, new IntentFilter(MokiASM.NOTIFICATION_SETTINGS_SAVED));
		registerReceiver(finishedReg, new IntentFilter(AppRegistration.NOTIFICATION_REG_FINISHED));
		registerReceiver(finishedReg, new IntentFilter(AppRegistration.NOTIFICATION_UN_REG_FINISHED));
	}			
	
	/**
	 * Saved instance state wins over the stored settings, so edits made before a rotation survive;
	 * finishedSaving passes null to reload the stored settings. The stored object is copied
	 * through toString and a fresh parse, so edits change a separate object until save().
	 */
	private void initSettings(Bundle savedInstance) throws JSONException {
		JSONObject stored = this.asm.getSettings();
		this.schema = this.asm.getVisibleSchemaSettings();
		
		if ((savedInstance != null) && (savedInstance.getString("settings") != null)) {
			Log.i(TAG, "grabbing edited settings from saves instance state");
			this.editedSettings = new JSONObject(savedInstance.getString("settings"));
		}
		else {
			this.editedSettings = new JSONObject(stored.toString());	
		}
		 
	}
	
	/**
	 * Stores the edited copy through asm, pushes it, then closes the activity.
	 */
	protected void save() {	
		
		this.asm.saveManagedSettings(this.editedSettings);
		this.asm.pushSettings(this.editedSettings);
		
		this.finish();		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		
		this.unregisterReceiver(finishedSaving);
		this.unregisterReceiver(finishedReg);
		
		// The holder fragment is removed on each pause and added again in onResume, which keeps it
		// out of the saved fragment state.
		if ( this.appSettingsHolderFragment != null ) {
			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction trnx = fm.beginTransaction();
			trnx.remove(this.appSettingsHolderFragment);		
		
			trnx.commit();
			fm.executePendingTransactions();
			
			Log.w(TAG, "removing holder fragment" + this);
		}	
	}
	
	/**
	 * Makes this activity the group list's selection listener and hands it the schema to list.
	 */
	private void buildViews() {	
		
		this.groupListFragment.setOnItemSelectedlistener(this);
		this.groupListFragment.setSchema(this.schema);
		
	}	

	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {		
		Log.i(getClass().getSimpleName(),"onItemSelected");
		
		try {				
					
			this.updateHolderFragment(position);

		} catch (JSONException ex) {
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
		}
	}

	/**
	 * Shows group number position of the schema's Groups. In landscape the holder fragment is
	 * reset and given the Values object of editedSettings itself, so edits land there directly. In
	 * portrait Values is also put in the static settings field and sent as a string to
	 * AppSettingsHolderActivity with request code 0; the edited copy returns through
	 * onActivityResult.
	 */
	private void updateHolderFragment(int position) throws JSONException{
		if (!this.isDestroyed) {
			JSONObject group = this.groups.getJSONObject(position);					
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Hides the keyboard before the lists are replaced, so it does not stay open over
				// a field that is removed.
				if (this.getCurrentFocus() != null ) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);					
				}
				
				this.appSettingsHolderFragment.popToFirst();
				this.appSettingsHolderFragment.setSettings(this.editedSettings.optJSONObject("Values"));
				this.appSettingsHolderFragment.setHeaderText(group.optString("Title"));
				this.appSettingsHolderFragment.setSettingsArray(group.optJSONArray("Settings"));
				this.appSettingsHolderFragment.showSettings();							
			} else {
				Intent intent = new Intent(this, AppSettingsHolderActivity.class);
				Log.i(this.getClass().getSimpleName(),"intent is " + intent);
				intent.putExtra("group", group.toString());
				settings = this.editedSettings.optJSONObject("Values");
				intent.putExtra("settings", this.editedSettings.optJSONObject("Values").toString());
				this.startActivityForResult(intent, 0);													
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Saving the whole working copy lets initSettings restore unsaved edits after recreation.
		outState.putString("settings", this.editedSettings.toString());
		super.onSaveInstanceState(outState);
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		// Replaces Values with the string returned by the holder activity; a result without extras
		// leaves the edits as they were.
		if ((data != null) && (data.getExtras() != null)) {
			String dataString = data.getExtras().getString("settings");
			
			try {
				this.editedSettings.put("Values", new JSONObject(dataString));
			}
			catch(JSONException ex) {
				
			}						
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
	
	/**
	 * After a save in landscape, finds the group whose title matches the holder's header and shows
	 * it again with the reloaded settings. Example: header "Network" equal to groupNames[2] calls
	 * updateHolderFragment(2). A header of "Enrollment Details", met at an "Enroll" or "Unenroll"
	 * entry, shows enrollment again instead. In portrait nothing is redone.
	 */
	private void updateCurrentView() throws JSONException {
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for(int i=0;i<this.groupListFragment.groupNames.length;i++) {
				
				String groupTitle = this.groupListFragment.groupNames[i];
				String fragmentTitle = this.appSettingsHolderFragment.getHeaderText();
				
				if (groupTitle.equals(fragmentTitle)) {
					this.updateHolderFragment(i);	
					
					return;		
				}
				else if ((groupTitle.equals("Unenroll") || groupTitle.equals("Enroll")) &&
						fragmentTitle.equals("Enrollment Details")) {
					this.appSettingsHolderFragment.showEnrollment();						
					
					return;	
				}
			}
		}
	}
	
	/**
	 * On the save notification, reloads the stored settings, which replaces any unsaved edits, and
	 * redraws the open group.
	 */
	private BroadcastReceiver finishedSaving = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				initSettings(null);
				updateCurrentView();
			} catch (JSONException ex) {
				Log.e("AppSettingsActivity", "unable to update holder fragment with new settings");
			}				
		}
	};
	
	/**
	 * When registration or unregistration finishes, hands the current schema to the group list
	 * again; the schema itself is not reloaded here.
	 */
	BroadcastReceiver finishedReg = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			AppSettingsActivity.this.groupListFragment.setSchema(AppSettingsActivity.this.schema);
		}
	};


	/**
	 * Landscape shows enrollment in the holder fragment; portrait starts the holder activity with
	 * the enrollment flag, which skips the group setup there.
	 */
	public void showEnrollment() {		
	
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			appSettingsHolderFragment.showEnrollment();
		} else {
			Intent intent = new Intent(this, AppSettingsHolderActivity.class);
			Log.i(this.getClass().getSimpleName(),"intent is " + intent);
			intent.putExtra("enrollment", true);			
			this.startActivity(intent);			
		}				
	}	
	
	/**
	 * This setter and the two after it only store values for the next showSettings call.
	 */
	public void setSettings(JSONObject values) {
		this.values = values;
	}

	public void setSettingsArray(JSONArray settingsArray) {
		this.settingsArray = settingsArray;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Looks up the breadcrumb fragment by its resource id; findFragmentById can return null, which
	 * popToFirst checks.
	 */
	BreadCrumbFragment crumbs() {
		return (BreadCrumbFragment) fragmentManager.findFragmentById(
				getResources().getIdentifier("breadcrumbs", "id", getPackageName()));
	}

	/**
	 * Shows a list of the settings array over the values set last; a list opened over another is
	 * on the back stack, so Back returns to the one below.
	 */
	public void showSettings() {
		AppSettingsFragment fragment = new AppSettingsFragment();
		fragment.setSettings(values);
		fragment.setSettingsArray(settingsArray);
		fragment.setOnSettingClickedListener(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first list is added without a back stack entry; each later list hides the one below
		// and records an entry, so Back pops only the lists above the first.
		if (!fragments.isEmpty()) {
			transaction.hide(fragments.get(fragments.size() - 1));
			transaction.addToBackStack(null);
		}
		transaction.add(containerid, fragment);
		// executePendingTransactions runs the commit at once, so the new list is attached before
		// it is pushed onto fragments.
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		fragments.add(fragment);
	}

	/**
	 * A Pane opens its settings, over the same values, with a crumb of its title.
	 */
	public void settingClicked(String type, String title, JSONArray settings, JSONObject values, android.app.Activity context) {
		// Only Pane settings open a new list with a crumb; other types are ignored here.
		if (MokiManage.ASM_Pane.equals(type)) {
			setSettings(values);
			setSettingsArray(settings);
			showSettings();
			crumbs().pushCrumb(title);
		}
	}

	/**
	 * Keeps the list stack and the crumbs in step with the back stack.
	 */
	public void onBackStackChanged() {
		// Example: three lists and one back stack entry after a Back gives 3 > 2, so the top list
		// and one crumb are dropped; the loop repeats when several entries were popped together.
		while (fragments.size() > fragmentManager.getBackStackEntryCount() + 1) {
			fragments.remove(fragments.size() - 1);
			crumbs().popCrumb();
		}
	}

	/**
	 * Removes every list.
	 */
	public void clearFragments() {
		// Pops every back stack entry, then removes the lists in fragments, including the first,
		// which had no entry to pop.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (AppSettingsFragment fragment : fragments) {
			transaction.remove(fragment);
		}
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		fragments.clear();
	}

	/**
	 * Back to nothing shown: no list, no enrollment or network view, no crumbs.
	 */
	public void popToFirst() {
		clearFragments();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The enrollment and network views are removed only when they were created.
		if (enrollment != null) {
			transaction.remove(enrollment);
		}
		if (networkFragment != null) {
			transaction.remove(networkFragment);
		}
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		enrollment = null;
		networkFragment = null;
		enrollmentShowing = false;
		networkInfoShowing = false;
		// Checked, since the breadcrumb fragment may not be found.
		if (crumbs() != null) {
			crumbs().clear();
		}
	}

	/**
	 * Removes the list at index: the top one goes back to the list below it.
	 */
	public void removeFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, int index) {
		// An index above zero is handled as one Back: a pop, then the list stack and crumbs are
		// trimmed. Index 0 is the first list, which has no back stack entry, so it is removed by a
		// transaction.
		if (index > 0) {
			fragmentManager.popBackStackImmediate();
			onBackStackChanged();
		} else {
			fragmentTransaction.remove(fragments.remove(index));
			fragmentTransaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}

	public final String TAG="AppSettingsActivity";
}
