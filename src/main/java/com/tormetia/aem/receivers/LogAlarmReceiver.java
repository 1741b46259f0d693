/*
 * Drives periodic log collection: each alarm broadcast starts LoggingService tagged with the
 * LOG_ALARM_RECEIVER origin. schedule reads the interval in minutes from the package's preferences
 * and asks Schedule for the first fire time based on the last log time. It then sets an inexact
 * repeating wake-up alarm, and cancel removes that alarm.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

public class LogAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LogAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.i(TAG, " got intent " + context.getPackageName());
        Intent startLog = new Intent(context, LoggingService.class);
        startLog.putExtra("intent_origin", LoggingService.LOG_ALARM_RECEIVER);
        context.startService(startLog);
    }

    public static void schedule(Context context) {
        Schedule schedule = Schedule.getInstance(context);
        // setLogIntervalInMinutes stores the interval; 5 minutes until it is set.
        long interval = 1000*60*context.getSharedPreferences(context.getPackageName() + "mokimanage",
                Context.MODE_PRIVATE).getInt("logInterval", 5);
        // A stored logInterval of 15 gives 1000*60*15 = 900000 ms, used both for the first-time
        // calculation and as the repeat period.
        long nextAlarmTime = schedule.getNextAlarmTime(schedule.getLastLogTime(), interval);

        // schedule the alarm
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, LogAlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT lets a later call to schedule replace the
        // existing alarm, for example after the interval changes.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, interval, alarmPendingIntent);
    }

    public static void cancel(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, LogAlarmReceiver.class);
        mgr.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
