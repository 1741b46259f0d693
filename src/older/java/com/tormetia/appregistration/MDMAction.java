/*
 * Carries out remote management commands passed in by MDMService and reports them back. "callidle"
 * is answered with an idle message. Every other action runs only if its command id is empty or not
 * yet stored in Preferences. Such an action is either handled on the device (wipe, lock, password
 * reset, reboot, unregister broadcast, screen wake) or rebroadcast to this app's own receivers. It
 * is then acknowledged unless it is one of the app-management actions. Both constructors bind the
 * action and its service to each other.
 */
package com.tormetia.appregistration;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.appregistration.util.Utils;

import org.json.JSONObject;

public class MDMAction {
	private MDMService service;
	private static final String TAG = "com.tormetia.appregistration.MDMAction";
	
	public MDMAction(Context ctx) {
		service = new MDMService(ctx);
		service.setAction(this);
	}
	
	public MDMAction(MDMService service) {
		this.service = service;
		this.service.setAction(this);
	}
	
	/**
	 * Handles the action from the action message.
	 * @param cuuid command identifier; an empty value or an unknown command id lets the action run
	 * @throws Exception
	 */	
	public void handleActionMessage(Context ctx, String action, String cuuid, JSONObject jsonObj) throws Exception {
		Log.i(TAG, "Action: " + action
				+ " Body: " + jsonObj.toString());

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		try {

			if (action.equals("callidle")) {
				service.sendIdle(ctx);
			} else {
				// A command id that is already stored is skipped without acknowledgement; this
				// method does not store the id itself.
				if (cuuid.equals("") || !Preferences.commandIdExists(cuuid, ctx)) {
					String status = "acknowledged";
					try {
						handleDeviceAction(ctx, action, jsonObj, devicePolicyManager);
					} catch (Exception ex) {
						status = "Error";
					}
					
					// These app-management actions get no acknowledgement from this method.
					if (!isMokiSpaceAction(action)) {
						service.sendActionAcknowledged(ctx, action, cuuid, status);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}

	}
	
	private boolean isMokiSpaceAction(String action){
		return action.equals("installapp") ||
				action.equals("remove_app") ||
				action.equals("query_ext") ||
				action.equals(MDMService.ACTION_QUERY_MANAGED_APPS) ||
				action.equals(MDMService.ACTION_QUERY_APPS);
	}	
	
	/**
	 * Handle device actions or broadcast to interested parties.
	 * 
	 * @throws Exception
	 */
	private void handleDeviceAction(Context ctx, String action, JSONObject payload, DevicePolicyManager dp)
			throws Exception {
		if (action.equals("wipe")) {
			dp.wipeData(0);
		} else if (action.equals("lock")) {			
			dp.lockNow();
		} else if (action.equals("resetpass")) {
			dp.resetPassword("", 0);
		} else if (action.equals("restart")) {	
			handleReboot();
		} else if (action.equals("removeprofile")) {
			Intent intent = new Intent("com.tormetia.manage.api.unregister");
			ctx.sendBroadcast(intent);
		} else if (action.equals("wake")) {
			wakeupScreen(ctx);
		}  else {			
			broadcastAction(ctx, action, payload);
		} 
	}

	/*
	 * Used from the wake action
	 */
	private void wakeupScreen(Context ctx){
		PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, rather than only
		// keeping it on.
		int levelAndFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP ;
		PowerManager.WakeLock wl = powerManager.newWakeLock(levelAndFlags, TAG);	    
	    // Held for ten seconds; the screen then follows its usual timeout.
	    wl.acquire(10 * 1000);
	}
	
	/*
	 * Broadcast action to external listeners
	 */
	private void broadcastAction(Context ctx, String action, JSONObject payload){
		Intent i = new Intent("com.tormetia.manage.MokiManangeAction");
		// Only this app's receivers get the device data and the token.
		i.setPackage(ctx.getPackageName());
		i.putExtra("devicedata", Device.sharedInstance(ctx).toString() );
		i.putExtra("action", action);
		Log.i(TAG, "re broadcasting action:  " + action + ", " + payload.toString());
		
		// Only non-empty fields are copied, so receivers can treat a missing extra as absent.
		if(payload != null){
			String notification = payload.optString("notification");
			if(!notification.equals(""))
				i.putExtra("notification", notification);
			
			String token = payload.optString("token");
			if(!token.equals("")){
				i.putExtra("token", token);
				Log.i(TAG, "Token received");
			}

			String cmduuid = payload.optString("CommandUUID");
			if(!cmduuid.equals("")){
				i.putExtra("CommandUUID", cmduuid);
			}
			
			String reserved = payload.optString("payload");
			if(!reserved.equals("")){
				i.putExtra("payload", reserved);
			}
		}
		
		ctx.sendBroadcast(i);
	}
	
	public void handleReboot() {
		Utils.runCommands("/system/bin/reboot");
	}
	
	public void setService(MDMService service) {
		this.service = service;
	}

}
