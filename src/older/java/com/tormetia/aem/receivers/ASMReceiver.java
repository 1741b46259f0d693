/*
 * Reschedules the heartbeat alarm on any broadcast it receives, ignoring what the intent contains.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ASMReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        HeartBeatAlarmReceiver.schedule(context);
    }
}
