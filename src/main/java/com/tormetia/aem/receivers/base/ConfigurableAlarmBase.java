/*
 * Schedules a repeating heartbeat alarm for a receiver class. The interval comes from
 * HeartBeatUtil and the first firing from the last heartbeat time kept in Schedule; when no
 * interval is set, nothing is scheduled.
 */
package com.tormetia.aem.receivers.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.util.HeartBeatUtil;

import java.util.Date;

public abstract class ConfigurableAlarmBase extends AlarmReceiverBase {

  /**
   * Prefix for the next-alarm log line, assigned by subclasses and, being static, shared by all of
   * them.
   */
  protected static String LOG_INFO;

  /**
   * Unlike the inherited four-argument schedule, this takes no origin or interval and reads the
   * interval itself.
   */
  public static void schedule(Context context, Class<?> clazz) {
    Schedule schedule = Schedule.getInstance(context);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
        0, new Intent(context, clazz),
        PendingIntent.FLAG_CANCEL_CURRENT);
    long interval = HeartBeatUtil.getHeartBeatIntervalAsMillis();
    // an interval of -1 means no heartbeat is configured
    if (interval == -1) {
      Log.d(clazz.getSimpleName(), "no alarm scheduled for this receiver");
      return;
    }
    Date date = new Date(schedule.getLastHeartBeatTime());
    Log.i(TAG, "<HEARTBEAT> last heartbeat was for " + date.toString() + " and interval is " + HeartBeatUtil.getHeartBeatIntervalAsMillis());
    // Anchored to the last heartbeat rather than to the logs-push time that
    // AlarmReceiverBase.schedule uses.
    long nextTime = schedule.getNextAlarmTime(schedule.getLastHeartBeatTime(), interval);
    Log.i(TAG, LOG_INFO + new Date(nextTime).toString());
    // Uses setRepeating, where the base class uses setInexactRepeating.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime, interval, pendingIntent);
  }

}
