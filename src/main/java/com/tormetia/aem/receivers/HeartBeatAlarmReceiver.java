/*
 * Keeps a repeating alarm that, on each firing, records a breadcrumb and starts LoggingService
 * with the heartbeat origin code so the service decides whether a heartbeat is due. schedule
 * cancels any existing alarm, reads the interval in minutes from the shared settings, treats -1 as
 * disabled and applies a 15-minute minimum. It then takes the first trigger from Schedule, based
 * on the last heartbeat time. cancel removes the alarm by rebuilding an identical PendingIntent.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.data.model.BreadCrumbDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.asm.MokiASM;

import java.util.Date;

import org.json.JSONObject;

/**
 * When the alarm fires, this receiver starts LoggingService to run the
 * heartbeat.
 */
public class HeartBeatAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "StoreLogsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The breadcrumb is stored through BreadCrumbDataAccess before the service starts, so a
        // firing is recorded even if the service work never runs.
        BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> sending intent to service", context);

        Intent serviceIntent = new Intent(context, LoggingService.class);
        // LoggingService.heartBeat still checks the stored last heartbeat time, so an alarm firing
        // early does not by itself send a heartbeat.
        serviceIntent.putExtra("intent_origin", LoggingService.HEART_BEAT_ALARM_RECEIVER);
        context.startService(serviceIntent);
    }

    /**
     * Returns minutes from "aemHeartbeatInterval". A missing key yields 0 from optLong. The
     * 60-minute default survives only if a NullPointerException is raised while the settings are
     * fetched or read.
     */
    private static long getTimeFromSettings(Context c) {
        long increment = 60; //default 60 minutes

        try {
            MokiASM asmInstance = MokiASM.sharedInstance("", c);

            JSONObject settings = asmInstance.getSettings();
            increment = settings.optJSONObject("Values").optLong("aemHeartbeatInterval"); //interval is minutes
        } catch (NullPointerException npe) {
            //eat the exception to take the default value
        }

        return increment;
    }

    public static void schedule(Context context) {
        Schedule scheduleObject = Schedule.getInstance(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent heartbeatIntent = new Intent(context, HeartBeatAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, heartbeatIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The old alarm is cancelled first, so returning on -1 below leaves the heartbeat alarm
        // off.
        am.cancel(pi);

        long increment = 0;
        if ((increment = getTimeFromSettings(context)) == -1) {
            return;
        }
        // Values below 15, including 0 from a missing key, are raised to 15 minutes.
        if (increment < 15) {
            increment = 15;
        }
        // For example, 60 minutes becomes 3,600,000 ms, which is used both as the repeat period
        // and for the first-time calculation.
        increment *= 60 * 1000; //convert minutes to ms
        // Both this receiver and LoggingService.heartBeat read and write the last heartbeat time,
        // through the shared Schedule instance.
        long firstTime = scheduleObject.getNextAlarmTime(scheduleObject.getLastHeartBeatTime(), increment);
        Log.i(TAG, "<HEARTBEAT> scheduling for " + new Date(firstTime).toString());

        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, increment, pi);
        BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> scheduling for " + new Date(firstTime).toString(), context);
    }

    /**
     * Works because the Intent target and request code 0 are the same as those used by schedule.
     */
    public static void cancel(Context context) {
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent heartbeatIntent = new Intent(context, HeartBeatAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, heartbeatIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }
}
