/*
 * Copies any extras from the incoming broadcast onto an intent for LoggingService, tags it with
 * the COMMAND_RECEIVER origin and starts the service; a broadcast without extras is only logged.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.utils.LoggingService;

/**
 * Receiver for Moki platform commands. Forwards the command extras to the LoggingService.
 */
public class AEMCommandReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Log.i("CommandReciever", "intent");
        if(intent.getExtras() != null) {
            Log.i("CommandReciever", "starting logging service");
            Intent startLog = new Intent(context, LoggingService.class);
            startLog.putExtras(intent.getExtras());
            // This is written after putExtras, so it overrides any "intent_origin" key the
            // broadcast itself carried.
            startLog.putExtra("intent_origin", LoggingService.COMMAND_RECEIVER);
            context.startService(startLog);
        }
    }
}
