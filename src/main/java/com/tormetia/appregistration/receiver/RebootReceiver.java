package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver{

	public static final String TAG = "RebootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
