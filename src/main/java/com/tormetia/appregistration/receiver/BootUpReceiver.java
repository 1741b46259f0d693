package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver{

	public static final String TAG = "BootUpReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
