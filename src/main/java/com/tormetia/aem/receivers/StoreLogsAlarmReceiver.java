/*
 * Sets a daily alarm that starts LoggingService tagged with the STORE_LOGS_ALARM_RECEIVER origin.
 * schedule takes its first fire time from Schedule, using the last logs push time and a one-day
 * period, and cancel rebuilds the same PendingIntent to remove the alarm. It reads the same
 * last-push time as DailyRedundancyAlarmReceiver, so both daily alarms start from the same point
 * in time.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

public class StoreLogsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "StoreLogsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startLog = new Intent(context, LoggingService.class);
        startLog.putExtra("intent_origin", LoggingService.STORE_LOGS_ALARM_RECEIVER);
        context.startService(startLog);
    }

    public static void schedule(Context context) {
        Schedule schedule = Schedule.getInstance(context);
        long nextAlarmTime = schedule.getNextAlarmTime(schedule.getLastlogsPushTime(), Schedule.ONE_DAY_MILLIS);

        // schedule the alarm
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, StoreLogsAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device at the wall-clock time, and inexact repeating lets the
        // system batch this alarm with others.
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, Schedule.ONE_DAY_MILLIS, alarmPendingIntent);
    }

    public static void cancel(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, StoreLogsAlarmReceiver.class);
        mgr.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
