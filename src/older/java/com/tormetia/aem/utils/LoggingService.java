/*
 * Background service that acts on an integer "intent_origin" extra. Depending on that value it
 * records a log entry in the local store, uploads all stored logs to a storage URL and reports the
 * result, sends an idle heartbeat, or forwards a JSON command to the server. onHandleIntent holds
 * a partial wake lock for the whole dispatch. The static helpers read the tenant handle and device
 * id from Preferences and do no server work when either is empty. As a notification listener it
 * starts the same upload on a sync request and stays registered.
 */
package com.tormetia.aem.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.listener.NotificationListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles services for logging the device. This service stores logs in the local database,
 * uploads them to a server, runs heart beats and forwards commands. This service
 * runs under an IntentService.
 */
public class LoggingService extends IntentService implements NotificationListener {

    /**
     * Values matched against the "intent_origin" extra. Any other value, including the default 0,
     * matches no case and is only logged.
     */
    public static final int LOG_ALARM_RECEIVER = 1;
    public static final int STORE_LOGS_ALARM_RECEIVER = 2;
    public static final int HEART_BEAT_ALARM_RECEIVER = 4;
    public static final int COMMAND_RECEIVER = 5;

    private static final String TAG = "LoggingService";

    // status
    public static final String IDLE = "idle";
    public static final String START_UP = "startup";
    public static final String SHUT_DOWN = "shutdown";
    public static final String CRASH = "crash";
    public static final String ENROLLMENT = "enrollment";

    // update
    public static final String NOTIFICATION_UPDATE = "update";
    /**
     * Value of the "update" key in a notification that asks for an immediate log upload.
     */
    public static final String NOTIFICATION_SYNC_LOGS = "sync_logs";

    /**
     * Set in onCreate. onHandleIntent and receivedNotification both read it, so they rely on
     * onCreate having run first.
     */
    private Context context;
    LocationInfo locationInfo;

    /**
     * IntentService needs a no-argument constructor so the system can create the service; the name
     * is passed to the superclass.
     */
    public LoggingService() {
        super("Logging Service");
    }

    public LoggingService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        android.util.Log.d(TAG, "On Create");

        // The application context is passed to the static helpers and captured by the AsyncTask in
        // command.
        context = getApplicationContext();
        locationInfo = LocationInfo.getInstance(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields 0, which falls through the switch with no action.
        int origin = intent.getIntExtra("intent_origin", 0);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while a handler works. The finally block
        // releases it even if a handler throws. For COMMAND_RECEIVER it is released once the
        // AsyncTask is scheduled, not when the HTTP call ends.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.tormetia.aem.util.LoggingService");
        wl.acquire();

        try {
            android.util.Log.i(TAG, "handling intent " + origin + " with action " + intent.getAction());

            switch(origin) {
                case LOG_ALARM_RECEIVER:
                    log();
                    break;
                case STORE_LOGS_ALARM_RECEIVER:
                    storeLog(context);
                    break;
                case HEART_BEAT_ALARM_RECEIVER:
                    String status = LoggingService.IDLE;
                    heartBeat(status, context);
                    break;
                case COMMAND_RECEIVER :
                    command(context, intent);
                    break;
            }
        } finally {
            wl.release();
        }
    }

    /**
     * Consumes a command receieve from the platform and sends it off to
     * the server for processing.
     * @param context
     * @param intent
     */
    public static void command(Context context, Intent intent) {
        // Built from the context before the extras are checked, then handed to handleCommand
        // together with the parsed command.
        final Log receiverLog = new Log(context);
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            String commandString = bundle.getString("command");
            android.util.Log.i("AEMCommandReceiver", "commandstring is " + commandString);
            Gson gson = new Gson();
            final Command command = gson.fromJson(commandString, Command.class);
            String[] details = Preferences.getTenantHandleAndDeviceId(context);
            final String tenantHandle = details[Preferences.TENANT_HANDLE_INDEX];
            final String deviceId = details[Preferences.DEVICE_ID_INDEX];
            // Without a non-empty tenant handle and device id the parsed command is dropped.
            if(tenantHandle != null && tenantHandle.length() > 0 && deviceId != null && deviceId.length() > 0) {
                // handleCommand runs on the task's background thread, so command returns at once.
                // Exceptions from that call are logged there and never reach the caller.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            android.util.Log.i("AEMCommandReceiver", "handling aem command");
                            AEMHttpService.handleCommand(command, tenantHandle, deviceId, context, receiverLog);
                        } catch (Exception e) {
                            android.util.Log.e("AEMCommandReceiver", e.getMessage(), e);
                        }
                        return null;
                    }
                };
                task.execute();
            }
        } else {
            android.util.Log.i("AEMCommandReceiver", "intent has null extras");
        }
    }

    /**
     * Actually executes the heart beat.
     * @param status
     * @param context
     */
    public static void heartBeat(String status, Context context) {
        // report to server
        android.util.Log.i(TAG, "running heartBeat.");
        try {
            Schedule schedule = Schedule.getInstance(context);
            // The heartbeat time is set before the tenant and device check, so it changes even
            // when no request is sent.
            schedule.setLastHeartBeatTime(System.currentTimeMillis());
            android.util.Log.i(TAG, "<HEARTBEAT> running heart beat " + new Date().toGMTString());

            String[] details = Preferences.getTenantHandleAndDeviceId(context);
            String tenantHandle = details[Preferences.TENANT_HANDLE_INDEX];
            String deviceId = details[Preferences.DEVICE_ID_INDEX];
            // Each heartbeat reports its status together with a fresh Log built from the context.
            if(tenantHandle != null && tenantHandle.length() > 0 && deviceId != null && deviceId.length() > 0) {
                AEMHttpService.runHeartBeatWithStatus(status, tenantHandle, deviceId, context, new Log(context));
            }

        } catch(Exception e) {
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fires off log statement and inserts the statement to database
     */
    private void log() {
            android.util.Log.i(TAG, "storing log to data provider.");
            try {
                // The last-log time is saved before the store is written, so a failure while
                // saving the entry still leaves the new time recorded.
                Schedule schedule = Schedule.getInstance(context);
                schedule.setLastLogTime(System.currentTimeMillis());
                schedule.save();
                // The store is opened for this one save and closed right after it.
                LogDataAccess logProvider = new LogDataAccess(context);
                logProvider.open();

                Log log = new Log(context);
                logProvider.save(log);

                logProvider.close();

            } catch(Exception e) {
                android.util.Log.e(TAG, e.getLocalizedMessage(), e);
            }
    }

    public static void storeLog(Context context) {
        // The default path deletes local logs after every successful upload.
        storeLogAndDelete(context, true);
    }

    /**
     * Uploads the stored logs to google cloud storage and, if requested and the upload succeeded,
     * deletes them from local storage.
     */
    public static void storeLogAndDelete(Context context, boolean doDelete) {
        android.util.Log.i(TAG, "uploading logs to server");
        try {
            String[] details = Preferences.getTenantHandleAndDeviceId(context);
            String tenantHandle = details[Preferences.TENANT_HANDLE_INDEX];
            String deviceId = details[Preferences.DEVICE_ID_INDEX];

            // Upload and status report both need these ids, so empty values end the run before any
            // request is made.
            if(deviceId.length() == 0 || tenantHandle.length() == 0) {
                android.util.Log.e(TAG, "FUBAR MISSING TENANTHANDLE OR DEVICE ID, tenanthandle " + tenantHandle + ", saving deviceId " + deviceId);
                return;
            }

            // The file name is the current date in yyyy-MM-dd form plus ".txt", so every run on
            // the same day uses the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String filename = sdf.format(new Date()) + ".txt";
            android.util.Log.i(TAG, "device id " + deviceId + ", tenantId " + tenantHandle);
            // Asks for one upload slot for that file name. The first entry in the response
            // supplies the URL and auth used below.
            ServiceResponse response = AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, deviceId, new String[]{filename}, "/apps/requestLogUploadURLS", context);
            ServiceResponse.UploadData uploadData = response.getUploadData().get(0);

            LogDataAccess provider = new LogDataAccess(context);
            provider.open();
            List<Log> logs = provider.findAll();

            // All stored logs are uploaded in one call.
            boolean uploadSuccessful = AEMHttpService.uploadLogToGoogleCloudStorage(logs, uploadData.getUrl(), uploadData.getAuth());
            String status = "FAILED";

            // Logs are deleted only when the upload succeeded and doDelete is true, so a failed
            // upload keeps them for the next run.
            if(uploadSuccessful) {
                status = "COMPLETED";
                if (doDelete) {
                    provider.deleteAll();
                }
            }

            provider.close();
            // Reports "COMPLETED" or "FAILED" under the same file name that was requested for the
            // upload.
            AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status, filename, "/apps/reportAppLogsStatus", context);
        } catch(Exception e) {
            // Any exception, such as a failed URL request, ends the run before a status is
            // reported.
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Determines if the listener should continue to listen for nofications.
     * @return
     */
    @Override
    public boolean shouldRemoveListener() {
        // keep listening to incoming updates forever.
        return false;
    }

    @Override
    public void receivedNotification(JSONObject jsonObject) {
       // optString gives an empty string instead of null when the key is absent, so equals can be
       // called with no null check.
       String update = jsonObject.optString(NOTIFICATION_UPDATE);
       // Any other update value is ignored.
       if(update.equals(NOTIFICATION_SYNC_LOGS)) {
           // call store logs and send data to server
           storeLog(context);
       }
    }
}
