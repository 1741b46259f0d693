/*
 * Runs a heartbeat: each alarm starts LoggingService tagged with the HEART_BEAT_ALARM_RECEIVER
 * origin. schedule cancels any existing heartbeat alarm, reads aemHeartbeatInterval in minutes
 * from the settings' Values object, and sets an exact repeating RTC_WAKEUP alarm timed from the
 * last heartbeat.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.asm.MokiASM;

import java.sql.Date;

public class HeartBeatAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "StoreLogsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startLog = new Intent(context, LoggingService.class);
        startLog.putExtra("intent_origin", LoggingService.HEART_BEAT_ALARM_RECEIVER);
        context.startService(startLog);
    }

    public static void schedule(Context context) {
        Schedule schedule = Schedule.getInstance(context);

        MokiASM asm = MokiASM.sharedInstance("", context);

        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent alarm = new Intent(context, HeartBeatAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm is cancelled first, so an interval of -1 leaves no alarm running and a changed
        // interval does not keep the old alarm.
        manager.cancel(pendingIntent);

        long interval = asm.getSettings().optJSONObject("Values").optLong("aemHeartbeatInterval");
        long MILLIS_TO_MINUTE = 1000*60;

        // 0, which optLong also returns when the key is absent, means 60 minutes, and -1 turns the
        // heartbeat off. Any other value is raised to at least 15 minutes, so 5 becomes 15 and
        // then 900000 ms.
        if(interval == 0) {
            interval = MILLIS_TO_MINUTE * 60;
        } else if(interval == -1) {
            return;
        } else {
            interval = interval < 15 ? 15 : interval;
            interval = interval * MILLIS_TO_MINUTE;
        }

        long nextAlarmTime = schedule.getNextAlarmTime(schedule.getLastHeartBeatTime(), interval);
        Date next = new Date(nextAlarmTime);
        android.util.Log.i(TAG, "<HEARTBEAT> scheduling next heartbeat for " + next.toGMTString());
        manager.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, interval, pendingIntent);
    }
}
