/*
 * Pushes device status to the server once a day as a backstop. schedule sets a one-day inexact
 * repeating wake-up alarm, whose first time Schedule derives from the last logs push time, and
 * cancel removes it. Each alarm takes a partial wake lock and, on a background task, sends status
 * through AEMHttpService.putStatus and re-adds the device through MDMService, releasing the lock
 * when the task ends.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.MDMService;
import com.tormetia.appregistration.model.Device;

/**
 * For pushing extremely out of date device data to platform. This will ensure that even on a once
 * a day cycle we don't have terribly out of date devices.
 */
public class DailyRedundancyAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "DailyRedundancyAlarmReceiver";
    private static String WAKELOCK_KEY = "DailyRedundancyAlarmReceiver key";
    /**
     * Held from onReceive until onPostExecute so the CPU stays awake during the network work.
     */
    PowerManager.WakeLock lock;

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        lock.acquire();

        // collect status and push it to the server
        final Log log = new Log(context);

        final Device device = Device.sharedInstance(context);
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Both calls share one try block: if putStatus throws, addDevice is skipped
                    // and the exception is only logged.
                    AEMHttpService.putStatus(log, device.getTenantHandle(), device.deviceId(context), context);
                    MDMService mdm = new MDMService(context);
                    mdm.addDevice(device, false, context);
                } catch (Exception e) {
                    android.util.Log.e("AEMManager", e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs after doInBackground returns, including after a caught
                // exception, so the wake lock is released in both cases.
                lock.release();
            }
        }.execute();
    }

    public static void schedule(Context context) {
        Schedule schedule = Schedule.getInstance(context);
        long nextAlarmTime = schedule.getNextAlarmTime(schedule.getLastlogsPushTime(), Schedule.ONE_DAY_MILLIS);

        // schedule the alarm
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DailyRedundancyAlarmReceiver.class);
        // Request code 0 with an intent for this class identifies the alarm, so calling schedule
        // again replaces it instead of adding a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, Schedule.ONE_DAY_MILLIS, alarmPendingIntent);
    }

    public static void cancel(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DailyRedundancyAlarmReceiver.class);
        // Builds a PendingIntent equal to the one in schedule so that AlarmManager matches it and
        // removes that alarm.
        mgr.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
