/*
 * After the device finishes booting, reads the stored API key and gets the shared AppRegistration
 * and Device instances. If the app is already registered, a background AsyncTask then starts
 * AEManager for the stored tenant handle and this device's ID.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.aem.AEManager;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;

public class BootReceiver extends BroadcastReceiver {

    public void onReceive(final Context context, Intent intent) {
        Log.i("BootReceiver", "on receive");
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // This is the same per-package preferences file that LogAlarmReceiver reads its log
            // interval from.
            String sharedPreferencesName = context.getPackageName() + "mokimanage";
            SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            String apiKey = prefs.getString("apiKey", "");
            final AppRegistration appReg = AppRegistration.sharedInstance(apiKey, context);
            final Device device = Device.sharedInstance(context);
            // The registration check and AEManager.run happen in doInBackground, off the main
            // thread that onReceive runs on; unregistered devices are skipped without any message.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (appReg.isRegistered()) {
                        AEManager.run(context, appReg.getTenantHandle(), device.deviceId(context), false);
                    }
                    return null;
                }
            };
            task.execute();
        }
    }
}
