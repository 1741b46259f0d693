/*
 * Shows one settings group in portrait, or an enrollment or network info screen when the launching
 * intent asks for it. It uses the fragment container, fragment list and fragment manager inherited
 * from AppSettingsActivity. onCreate reads the group JSON, sets the header, settings and settings
 * array, shows the settings, and pushes the group title as the first breadcrumb. The crumb and
 * holder fragments are found by id in the inflated layout, so setContentView must run before those
 * lookups.
 */
package com.tormetia.asm.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsHolderActivity extends AppSettingsActivity {

	BreadCrumbFragment crumbFragment;
	JSONObject group;
	AppSettingsHolderFragment appSettingsHolderFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Resources resources = getResources();

		// In landscape the activity closes itself at once and sets up no views or fragments.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.finish();
			Log.i(getClass().getName(), "dumping out");
			return;
		}
		
		int settingsView = resources.getIdentifier("settings_holder_activity", "layout", getPackageName());
		setContentView(settingsView);
		getFragmentManager().addOnBackStackChangedListener(this);

		int holderId = resources.getIdentifier("app_settings_holder_fragment", "id", getPackageName());
		appSettingsHolderFragment = (AppSettingsHolderFragment)getFragmentManager().findFragmentById(holderId);

		int mainId = resources.getIdentifier("mainview", "id", getPackageName());
		main = (RelativeLayout)findViewById(mainId);

		int details = resources.getIdentifier("details", "id", getPackageName());
		detailsFrame = (FrameLayout)findViewById(details);
		// The container id is taken from the details frame, and the enrollment and network
		// fragments are placed into it.
		containerid = detailsFrame.getId();		
		
		int crumbId = getResources().getIdentifier("breadcrumbs", "id", getPackageName());
		this.crumbFragment = (BreadCrumbFragment)getFragmentManager().findFragmentById(crumbId);
		
		boolean enrollment = getIntent().getBooleanExtra("enrollment", false);
		boolean networkInfo = getIntent().getBooleanExtra("networkinfo", false);
		
		// If both flags are set, network info wins; either way the group JSON is never read.
		if (enrollment || networkInfo) {
			
			// get the crumbs building
			if(networkInfo){
				this.crumbFragment.pushCrumb("Network Info");
				this.showNetworkInfo();
			}else{
				this.crumbFragment.pushCrumb("Enrollment");
				this.showEnrollment();
			}
			return;
		}
		
		try {
			
			// A group saved in the instance state takes precedence over the intent extra, so a
			// recreated activity shows the same group.
			if(savedInstanceState != null && savedInstanceState.getString("group") != null){
				group = new JSONObject(savedInstanceState.getString("group"));
			}else{
				Bundle extras = getIntent().getExtras();
				group = new JSONObject(extras.getString("group"));
			}
			
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			// Without a readable group there is nothing to show.
			finish();
			return;
		}
		
		this.popToFirst();

		setSettings(AppSettingsActivity.settings);
		setHeaderText(group.optString("Title"));
		setSettingsArray(group.optJSONArray("Settings"));
		this.showSettings();
		
		if(group != null){
			this.crumbFragment.pushCrumb(group.optString("Title"));
		}
	}

	@Override
	public void showEnrollment(){
		Log.i("AppSettingsHolderFragment", "showEnrollment " + this);
		enrollmentShowing = true;
		
		setHeaderText("Enrollment Details");
		
		this.clearFragments();

		// The fragment is created only once; when one already exists, no new transaction is
		// committed. commitAllowingStateLoss permits the commit even after state has been saved,
		// and executePendingTransactions applies it right away rather than on a later pass.
		if (this.enrollment == null) {

			FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
			this.enrollment = new EnrollmentFragment();
			fragmentTransaction.replace(containerid, this.enrollment);
			fragmentTransaction.commitAllowingStateLoss();
			this.fragmentManager.executePendingTransactions();
		}
	}

	public void showNetworkInfo(){
		Log.i("AppSettingsHolderFragment", "showNetworkInfo " + this);
		
		networkInfoShowing = true;
		
		setHeaderText("Network Info");
		
		this.clearFragments();

		// Same pattern as showEnrollment: the network fragment is built and committed only when
		// none exists yet.
		if (this.networkFragment == null) {

			FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
			this.networkFragment = new NetworkFragment();
			fragmentTransaction.replace(containerid, this.networkFragment);
			fragmentTransaction.commitAllowingStateLoss();
			this.fragmentManager.executePendingTransactions();
		}

	}
	
	/**
	 * With one fragment or none left, back closes the activity. Otherwise the last fragment is
	 * removed; with 3 fragments, index 2 goes.
	 */
	public void backClicked(View v){

		if(fragments.size()<=1){
			finish();
		}else{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			removeFragment(fragmentManager, fragmentTransaction, fragments.size() - 1);
		}
	}
	
}
