/*
 * Re-arms the heartbeat and compliance alarms when this broadcast arrives, but only if the app's
 * private preferences record that cleanup has not happened.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ASMReceiver extends BroadcastReceiver {
    
    private static final String PAUSED = "cleanedUp";
    
    public void onReceive(Context context, Intent intent) {
        Log.i("ASMReceiver", "rescheduling for asm change");
        
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "mokimanage",
                Context.MODE_PRIVATE);
        // When the key is missing this defaults to true and counts as cleaned up, so nothing is
        // rescheduled until the flag has been stored as false.
        boolean cleanedUp = prefs.getBoolean(PAUSED, true);
        if (!cleanedUp) {
            //schedule
            HeartBeatAlarmReceiver.schedule(context);
            ComplianceAlarmReceiver.schedule(context);
        }
    }
}
