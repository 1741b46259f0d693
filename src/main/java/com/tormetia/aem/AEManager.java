/*
 * Starts AEM monitoring on the device and reports its state to the server. run saves the start
 * time on the shared Device and always schedules the daily redundancy alarm. Unless a disable_aem
 * asset is bundled, it then schedules the log, log-storage and heartbeat alarms and sends one
 * heartbeat in the background. updateStatus sends only a status update, also in the background.
 * Both methods return at once, and network failures are only logged.
 */
package com.tormetia.aem;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.appregistration.model.Device;

import java.io.InputStream;

public class AEManager
{
    public static void run(final Context context,
                           final String tenantHandle,
                           final String deviceId,
                           final boolean isEnrollment)
    {
        final Device device = Device.sharedInstance(context);
        // The start time is saved before the asset check, so it is recorded even when AEM is
        // switched off.
        device.setlastStartTime(System.currentTimeMillis());
        device.save();

        // Scheduled ahead of the asset check, so this alarm is set whether or not AEM is disabled.
        DailyRedundancyAlarmReceiver.schedule(context);

        try
        {
            // The presence of this asset switches AEM off
            InputStream ins = context.getAssets().open("disable_aem");
            // Opening the asset only tests that it exists, so the stream is closed at once. When
            // the asset is absent, open throws and the catch block below becomes the normal
            // startup path.
            ins.close();

            Log.e("AEMManager", "AEM is disabled");
        }
        catch (Exception error)
        {
            Log.e("AEMManager", "running AEM with tenantHandle " + tenantHandle + " and deviceId " + deviceId);

            // AEM logging
            LogAlarmReceiver.schedule(context);
            StoreLogsAlarmReceiver.schedule(context);
            HeartBeatAlarmReceiver.schedule(context);

            // Fully qualified because android.util.Log is imported under the same simple name.
            final com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);

            // The HTTP call runs on an AsyncTask background thread because Android rejects network
            // access on the main thread, so run returns before the heartbeat is sent.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // The status label is "enrollment" when isEnrollment is true and "startup"
                        // otherwise.
                        AEMHttpService.runHeartBeatWithStatus(
                                isEnrollment ? "enrollment" : "startup",
                                tenantHandle,
                                deviceId,
                                context,
                                log
                        );
                    }
                    catch (Exception error)
                    {
                        // Failures are logged here only; nothing retries the call and nothing
                        // reaches the caller.
                        Log.e("AEMManager", error.getMessage(), error);
                    }

                    return null;
                }
            }.execute();
        }
    }

    public static void updateStatus(final Context context,
                                    final String tenantHandle,
                                    final String deviceId)
    {
        final com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    AEMHttpService.putStatus(
                            log,
                            tenantHandle,
                            deviceId,
                            context
                    );
                }
                catch (Exception error)
                {
                    Log.e("AEMManager", error.getMessage(), error);
                }

                return null;
            }
        }.execute();
    }
}
