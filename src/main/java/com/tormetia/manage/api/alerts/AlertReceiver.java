/*
 * Handles the broadcast from the alarm AlertManager schedules, asking the existing shared manager
 * to retry sending its queued alerts.
 */
package com.tormetia.manage.api.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (AlertManager.instance() != null) {
            AlertManager.instance().sendAlerts(context);
        }
    }
}
