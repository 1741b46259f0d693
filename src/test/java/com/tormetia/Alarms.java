/*
 * Finds, among the alarms held by Robolectric's shadow AlarmManager, the one whose PendingIntent
 * targets a given receiver class. Firing it sends that PendingIntent, so tests run alarm-driven
 * work without waiting for the alarm time.
 */
package com.tormetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Finds and fires the alarms the SDK sets, as the alarm manager would.
 */
public class Alarms {

    /** The alarm set for the receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm find(Class<?> receiver) {
        Context app = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Compares the class name of the component in the intent saved behind each
            // PendingIntent. The first match in the scheduled list wins.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    public static void fire(Class<?> receiver) throws Exception {
        // find returns null when no alarm is set for the receiver, so this throws
        // NullPointerException rather than doing nothing.
        find(receiver).operation.send();
    }
}
