/*
 * Receives GCM intents delivered through GCMBroadcastReceiver, moves the work onto the
 * BackgroundThreadQueue and routes data messages by their JSON content. onHandleIntent checks the
 * message type, and only plain messages reach handleMessage; send errors and deletions are only
 * logged. handleMessage parses the JSON and, from notification.payload, broadcasts an AEM command
 * to this package, notifies AppRegistration listeners, or unregisters the device. In the kiosk
 * package the whole JSON also goes to MDMAction.
 */
package com.tormetia.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.MDMAction;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONObject;

public class GCMService extends IntentService {

    private static final String COM_MOKI_AEM_AEM_COMMAND_INTENT = "com.tormetia.aem.aemCommandIntent";
    private static final String TAG = "GCMService";
    public static final String MASM_UPDATE = "masm_update";

    public GCMService() {
        super("GCMService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = this;
        // The IntentService returns right after enqueuing, so the receiver's wake lock is released
        // inside the runnable, once processing has finished.
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {

            @Override
            public void run() {
                Bundle extras = intent.getExtras();
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String messageType = gcm.getMessageType(intent);

                // An empty extras bundle skips all dispatch but still releases the wake lock
                // below.
                if (!extras.isEmpty()) {
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                        Log.i(TAG, "GCM error " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                        Log.i(TAG, "GCM messages deleted " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        Log.i(TAG, "Received: " + extras.toString());
                        handleMessage(intent, context);
                    }
                }

                // Release the wake lock provided by the WakefulBroadcastReceiver.
                gcm.close();
                GCMBroadcastReceiver.completeWakefulIntent(intent);

            }
        });
    }

    private void handleMessage(Intent intent, Context context) {
        try {

            // The JSON text comes from the collapse_key extra, falling back to data.action when
            // that is absent.
            String jsonStr = intent.getStringExtra("collapse_key");
            if (jsonStr == null) {
                jsonStr = intent.getStringExtra("data.action");
            }

            JSONObject json = new JSONObject(jsonStr);
            String myPackageName = context.getPackageName();

            // optString returns an empty string for missing keys, so action and cuuid are never
            // null.
            String action = json.optString("action");
            String cuuid = json.optString("CommandUUID");

            JSONObject notification = json.optJSONObject("notification");
            if (notification != null) {
                JSONObject payload = notification.optJSONObject("payload");
                if (payload != null) {
                    // The checks are exclusive and run in this order: an isAEM payload is never
                    // inspected for masm_update.
                    if(payload.optBoolean("isAEM")) {
                        Intent  aemCommandIntent = new Intent(COM_MOKI_AEM_AEM_COMMAND_INTENT);
                        aemCommandIntent.setPackage(context.getPackageName());
                        Bundle aemExtras = new Bundle();
                        Device device  = DeviceDao.getDevice(context);
                        // The receiver gets the payload as a JSON string, along with the device ID
                        // and the tenant handle from the stored Device.
                        aemExtras.putString("command", payload.toString());
                        aemExtras.putString("deviceId", Device.getDeviceId(context));
                        aemExtras.putString("tenantHandle", device.getTenantHandle());
                        aemCommandIntent.putExtras(aemExtras);
                        Log.i("C2dmReceiver","extras are "+ aemExtras);
                        context.sendBroadcast(aemCommandIntent);
                    } else if(payload.optString(MASM_UPDATE).equals("pull")){
                        AppRegistration.sharedInstance(null, null).notifyListeners(payload);
                    } else if(payload.optString(MASM_UPDATE).equals("unenroll")){
                        MokiManage.sharedInstance().unregisterDevice();
                    }
                }
            }

            // This runs independently of the payload routing above, so one kiosk message can
            // trigger both.
            if (myPackageName.equals("com.tormetia.android.kiosk")) {
                    new MDMAction(context).handleActionMessage(context, action, cuuid, json);
            }
        } catch ( Exception e ) {
            // Parse errors and handler failures are logged and dropped; the message is not
            // retried.
            Log.e(getClass().getSimpleName(), "Failed handleing GCM message: " + e.getMessage());
        }
    }

}
