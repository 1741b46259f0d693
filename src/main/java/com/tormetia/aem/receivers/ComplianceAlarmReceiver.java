/*
 * Registers an inexact-free repeating wall-clock alarm that, on each firing, starts LoggingService
 * with the compliance origin code so the service posts compliance reports. schedule first cancels
 * any earlier alarm, then reads the interval in minutes from the shared settings, clamps it and
 * asks Schedule for the first trigger time based on the last compliance run. cancel rebuilds the
 * same PendingIntent so that it matches the one schedule registered.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.asm.MokiASM;

import java.util.Date;

import org.json.JSONObject;

/**
 * When the alarm fires, this receiver starts LoggingService to post the
 * compliance reports.
 */
public class ComplianceAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "StoreLogsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "<COMPLIANCE> firing service intent");
        Intent serviceIntent = new Intent(context, LoggingService.class);
        // LoggingService dispatches on this extra, so the constant must match its compliance case.
        serviceIntent.putExtra("intent_origin", LoggingService.COMPLIANCE_ALARM_RECEIVER);
        context.startService(serviceIntent);
    }

    /**
     * Reads the "aemHeartbeatInterval" setting in minutes. optLong gives 0 when the key is absent.
     * The default of 60 stays only when a NullPointerException is thrown, for example when
     * getSettings or the "Values" object is null.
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
        Intent complianceIntent = new Intent(context, ComplianceAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, complianceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling before reading the interval means a value of -1 leaves no alarm registered at
        // all.
        am.cancel(pi);

        long increment = 0;
        // A setting of -1 turns the alarm off.
        if ((increment = getTimeFromSettings(context)) == -1) {
            return;
        }
        // Both a missing key (0) and small values are raised to a 15-minute floor; for example, 5
        // becomes 15.
        if (increment < 15) {
            increment = 15;
        }
        // For example, 15 minutes becomes 15 × 60,000 = 900,000 ms.
        increment *= 60 * 1000; //convert minutes to ms
        // Schedule derives the first trigger from the stored last compliance time and the interval
        // in milliseconds.
        long firstTime = scheduleObject.getNextAlarmTime(scheduleObject.getLastComplianceTime(), increment);
        Log.i(TAG, "<COMPLIANCE> scheduling for " + new Date(firstTime).toString());

        // RTC_WAKEUP uses wall-clock time and wakes the device, so firstTime must be an epoch time
        // in milliseconds.
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, increment, pi);
    }

    /**
     * Matching depends on the same target class and request code 0 as in schedule; extras are not
     * part of PendingIntent matching.
     */
    public static void cancel(Context context) {
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent complianceIntent = new Intent(context, ComplianceAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, complianceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }
}
