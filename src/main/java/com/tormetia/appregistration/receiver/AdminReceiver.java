package com.tormetia.appregistration.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.appregistration.model.Device;

public class AdminReceiver extends DeviceAdminReceiver {
	
	public static final String TAG = "AdminReceiver";
    @Override
    public void onEnabled(Context context, Intent intent) {
    	Log.i(TAG, "Device Admin enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "Are you sure you want to remove this profile?";
    }

    @Override
    public void onDisabled(final Context context, Intent intent) {
    	new AsyncTask<Void, Void, String>(){
    		@Override
    		protected String doInBackground(Void... params) {
    			try{
    				unregisterDevice(context, Device.sharedInstance(context));
    			}catch(Exception ignore){};
    			return "";
    		}
    	}.execute();
    	Log.i(TAG, "MDM: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
      	Log.i(TAG, "MDM: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    	Log.i(TAG, "MDM: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
      	Log.i(TAG, "MDM: pw succeeded");
    }

    
  public static void unregisterDevice(Context c, Device device) {
	DevicePolicyManager manager = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
	ComponentName adminReceiver = new ComponentName(c, AdminReceiver.class);

	if (manager.isAdminActive(adminReceiver)) {
		manager.removeActiveAdmin(adminReceiver);
	}

	if (!device.getRegId().equals(""))  C2DMessaging.unregister(c);
	device.removeRegistrationDetails();
  }
}
