package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.appregistration.AppRegistration;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	private final String TAG = "NotificationReceiver";
	private final String PUSH_NOTIFICATION = "push_notification";
	private final String ACTION = "action";
	private final String TOKEN = "token";
	private final String NOTIFICATION = "notification";
	private final String PAYLOAD = "payload";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "on receive");
		try{
			if (intent.hasExtra("forTouch")) { return; }

			String action = intent.getStringExtra(ACTION);			
			String appToken = intent.getStringExtra(TOKEN);

			if(appToken == null){
				JSONObject jsonObject = new JSONObject(intent.getStringExtra("devicedata"));
				appToken = jsonObject.getString("token");
			}
			AppRegistration communication = AppRegistration.sharedInstance(appToken, context);
			if(communication.getAppToken() == null || communication.getAppToken().equals("")) return; // not created

			if(appToken == null || !appToken.equals(communication.getAppToken()) || action == null || !action.equals(PUSH_NOTIFICATION)) return;

			Log.i(TAG, "Processing Push Notification " + appToken + " = " + communication.getAppToken());

			if(intent.hasExtra(NOTIFICATION)){
				JSONObject notification = new JSONObject(intent.getStringExtra(NOTIFICATION));
				JSONObject payload = new JSONObject(notification.optString(PAYLOAD));
				communication.notifyListeners(payload);
			}

		}catch(Exception e){
			Log.e(TAG, "Error recieving push notification", e);
		}
	}

}
