/*
 * Base for broadcast receivers woken by alarms. On each broadcast it starts AemIntentService,
 * tagging the intent with the subclass's INTENT_ORIGIN so the service can pick the task to run.
 * The static schedule and cancel helpers register or remove the repeating alarm for a given
 * receiver class.
 */
package com.tormetia.aem.receivers.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.services.AemIntentService;

import java.util.Date;

public abstract class AlarmReceiverBase extends BroadcastReceiver {

  /**
   * Static, so every subclass shares one TAG and the last assignment wins.
   */
  protected static String TAG;
  /**
   * Left unset it stays 0, which matches no case in AemIntentService's switch, so the service
   * would do nothing.
   */
  protected int INTENT_ORIGIN;
  public static final String ORIGIN_EXTRA = "intent_origin";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, " got intent " + intent.getAction());
    Intent intentService = new Intent(context, AemIntentService.class);
    intentService.putExtra(ORIGIN_EXTRA, INTENT_ORIGIN);
    context.startService(intentService);
  }

  public static void schedule(Context context, Class<?> clazz, int intentOrigin,
                              long interval) {
    Schedule schedule = Schedule.getInstance(context);
    // The first firing is based on the last logs-push time stored in Schedule; after that the
    // alarm repeats every interval milliseconds.
    long nextTime = schedule.getNextAlarmTime(schedule.getLastlogsPushTime(),
        interval);
    AlarmManager alarmManager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
    Log.i(clazz.getName(), "scheduling " + intentOrigin + " for "
        + new Date(nextTime).toString() + " with interval millis " + interval);
    // Request code 0 plus an explicit intent for clazz identify this receiver's alarm;
    // FLAG_CANCEL_CURRENT replaces any pending intent already held for it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        new Intent(context, clazz),
        PendingIntent.FLAG_CANCEL_CURRENT);
    // Inexact repeating lets the system batch wakeups, so firings may drift from nextTime plus
    // whole multiples of interval.
    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextTime,
        interval, pendingIntent);
  }

  public static void cancel(Context context, Class<?> clazz) {
    AlarmManager alarmManager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);

    // cancel only removes the alarm if this PendingIntent matches the one from schedule (same
    // request code, same target class); the flags take no part in that match.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        new Intent(context, clazz),
        PendingIntent.FLAG_UPDATE_CURRENT);
    alarmManager.cancel(pendingIntent);

  }

}
