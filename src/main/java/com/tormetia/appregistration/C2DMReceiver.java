/*
 * Handles push registration and message callbacks from the C2DM base receiver, turning them into
 * device state updates and local broadcasts. On registration, a background task holds a partial
 * wake lock while it stores the registration id on the shared Device and broadcasts a finished
 * signal, then reports status on the main thread. Incoming messages are parsed as JSON on a
 * background task. Payloads flagged isAEM are forwarded as a broadcast scoped to this package, and
 * pull updates go to AppRegistration listeners. In one hard-coded package, every message is also
 * handed to MDMAction.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.tormetia.aem.AEManager;
import com.tormetia.appregistration.constant.Constants;
import com.tormetia.appregistration.model.Device;

import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String TAG = "C2DMReceiver";
	
	public C2DMReceiver() {
		super(Constants.GCMREG_ID);
	}
	
	private static final String COM_MOKI_AEM_AEM_COMMAND_INTENT = "com.tormetia.aem.aemCommandIntent";

	@Override
	public void onRegistered(final Context ctx, final String regId) {
		Log.i(TAG, "C2DMReceiver-onRegistered: " + regId);

		new AsyncTask<Void, Void, Void>(){				
			protected Void doInBackground(Void... params) {
				try {
					// The wake lock is created lazily and kept in the lock field; after release
					// the field is reset to null, so the next registration builds a new one.
					if (lock == null ){
						PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
						lock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
					}

			        lock.acquire();
					
					Device device = Device.sharedInstance(ctx);
					device.setRegId(regId);
					device.save();
					
					Intent i = new Intent("com.tormetia.gcmRegFinished");
					// Adding the package name as a category means only receivers whose filter
					// lists that category match the broadcast.
					i.addCategory(ctx.getPackageName());
					ctx.sendBroadcast(i);
					
					if (lock != null){
						lock.release();
						lock = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
			
            // Runs on the main thread after doInBackground returns, including when the save threw,
            // because that exception is caught inside the task.
            protected void onPostExecute(Void result) {
            	Device device = Device.sharedInstance(ctx);
				AEManager.updateStatus(ctx, device.getTenantHandle(), Device.getDeviceId(ctx));
            }
		}.execute();

	}

	@Override
	public void onUnregistered(Context ctx) {
		Log.i(TAG, "C2DMReceiver-onUnregistered");
		try {
			Device device = Device.sharedInstance(ctx);
			// An empty string, not null, marks the device as having no registration id.
			device.setRegId("");
			} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onError(Context ctx, String error) {
		Log.i(TAG, "C2DMReceiver-onError: " + error);
	}

	private static final String WAKELOCK_KEY = "C2DM_LIB+MINE";
	PowerManager.WakeLock lock;
	
	@Override
	protected void onMessage(final Context ctx, final Intent intent) {
		new AsyncTask<Void, Void, Void>(){				
			protected Void doInBackground(Void... params) {
				// The JSON is read from collapse_key first and from data.action only when that is
				// null; if both are null, parsing throws and the catch below drops the message.
				String json = intent.getStringExtra("collapse_key");
				if (json==null)
					json = intent.getStringExtra("data.action");
				Log.i(TAG, "Message received: " + json);
				try {
					JSONObject jsonObj = new JSONObject(json);
					
					String masmPackageName = ctx.getPackageName();					
					
					// optString yields an empty string for a missing key, so action and cuuid are
					// never null when passed on below.
					String action = jsonObj.optString("action");
					String cuuid = jsonObj.optString("CommandUUID");
					JSONObject jsonNotification = jsonObj.optJSONObject("notification");
										
					if(jsonNotification != null) {
						JSONObject jsonPayload = jsonNotification.optJSONObject("payload");
						if(jsonPayload != null)
						{							
							// optBoolean returns false when isAEM is absent, so such payloads fall
							// through to the masm_update check.
							if(jsonPayload.optBoolean("isAEM"))
							{	
								Intent aemCommandIntent = new Intent(COM_MOKI_AEM_AEM_COMMAND_INTENT);
								// Setting the package limits delivery to components of this app.
								aemCommandIntent.setPackage(ctx.getPackageName());
								Bundle extras = new Bundle();
								Device device = Device.sharedInstance(ctx);
								extras.putString("command", jsonPayload.toString());
								extras.putString("deviceId", Device.getDeviceId(ctx));
								extras.putString("tenantHandle", device.getTenantHandle());
								aemCommandIntent.putExtras(extras);
								Log.i("C2dmReceiver", "extras are " + extras);
								
								ctx.sendBroadcast(aemCommandIntent);
							}
							else if (jsonPayload.optString("masm_update").equals("pull")){
								AppRegistration.sharedInstance(null, null).notifyListeners(jsonPayload);
							}
						}
					}
					
					// This check runs whether or not a notification was present, so these messages
					// reach MDMAction even after the AEM or pull branch has run.
					if(masmPackageName.equals("com.tormetia.android.kiosk"))
						new MDMAction(ctx).handleActionMessage(ctx, action, cuuid, jsonObj);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}.execute();

	}

	
}
