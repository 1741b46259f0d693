package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class PowerButtonReceiver extends BroadcastReceiver{
	
	private final String TAG = "PowerButtonReceiver";
	private static Date timestamp;
	private static int count = 0;
	
	
//counts received broadcasts; six within six seconds are logged and the counter starts over

	@Override
	public void onReceive(Context context, Intent intent) {
		Date now = new Date();
		count++;
		if(count == 1){
			timestamp = new Date();
		}else if(count == 6 && (now.getTime() - timestamp.getTime()) < 6000){
			Log.i(TAG, "Exiting");
			count = 0;
		}else if(now.getTime() - timestamp.getTime() >= 6000){
			Log.i(TAG, "Reset");
			count = 1;
			timestamp = new Date();
		}
	}

}
