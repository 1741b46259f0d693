package com.tormetia.manage.api.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.appregistration.threading.BackgroundThreadQueue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for queueing and sending alerts to the backend. Alerts frequency
 * is limited to fifteen minutes, meaning alerts are sent a minimum of fifteen minutes apart.
 *
 * There should only be one active AlertManager per Moki session. Call AlertManager.instance(Context, String, String)
 * to 'get' an existing alert manager or to create one.
 *
 */
public class AlertManager
{

    private static final String TAG = "AlertManager";

    private static final String KEY_ALERTS = "alerts";

    private static final String CLEAR = "clear";

    private static final String KEY_ACTION = "action";

    private final long NO_SCHEDULED_SEND_TIME = -1;

    private final String LAST_ALARM_TIME = "lastalarmtime";

    private final String ALERT = "alertid";

    private final String MESSAGE = "message";

    private final String QUEUED_ALERT_IDS = "queuedids";

    private final String CLEARED_ALERT_IDS = "clearedids";

    private final String PREFERENCES_NAME = "mokimanagealarmmanagerpeferences";

    private static final long FIFTEEN_MINS_MILLIS = 900000;

    private static AlertManager instance;

    private static final Object instanceLock = new Object();

    private SharedPreferences prefs;

    private long nextAlertSendTime = NO_SCHEDULED_SEND_TIME;

    private Context context;

    private String tenantHandle;

    private String deviceId;

    /**
     * Get an existing alert manager or create a new one for sending alerts during the current Moki session.
     *
     * @param context The context of the current Application
     * @param tenantHandle The tenant handle for the Application
     * @param deviceId The unique identifer for the current device
     * @return An existing AlertManger or new one if one has not been created yet.
     */
    public static AlertManager instance(Context context, String tenantHandle, String deviceId) {

        // Once created, the manager is kept and later calls hand it their tenant and device id.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AlertManager(context, tenantHandle, deviceId);
            }
            instance.tenantHandle = tenantHandle;
            instance.deviceId = deviceId;
        }

        return instance;
    }

    /**
     * Get the shared AlertsManger for this session.
     *
     * @return The existing shared alerts manager.
     */
    public static AlertManager instance() {
        // Null until instance(Context, String, String) has run in this process.
        return instance;
    }

    /**
     * Send Alerts
     *
     * @param alertIds An array of alert identifers.
     */
    public void sendAlerts(String... alertIds)
    {
        // Queueing happens under the lock on the caller's thread. The post itself runs later on
        // the background queue.
        synchronized (instanceLock) {
            this.queueAlerts(this.buildAlerts(alertIds));
            this.sendAlerts(this.context);
        }
    }

    /**
     * Clear alerts
     *
     * @param alertIds An array of alert identifers.
     */
    public void clearAlerts(String... alertIds)
    {
        synchronized (instanceLock) {
            // Matching ids leave the send queue and are recorded for a separate clear request.
            this.dequeueAlerts(this.buildAlerts(alertIds));
            this.sendAlerts(this.context);
        }
    }

    /**
     * Sends a single alert with an optional message
     *
     * @param alertId Alert identifier
     * @param optionalMessage Optional message
     */
    public void sendAlert(String alertId, String optionalMessage)
    {
        synchronized (instanceLock) {
            this.queueAlerts(this.buildAlert(alertId, optionalMessage));
            this.sendAlerts(this.context);
        }
    }

    private AlertManager(Context context, String tenantHandle, String deviceId)
    {
        this.prefs = context.getSharedPreferences(this.PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.context = context;
        this.tenantHandle = tenantHandle;
        this.deviceId = deviceId;
    }

    private long lastAlarmTime()
    {
        // Reads 0 until a send has succeeded, which lets the first send through.
        return this.prefs.getLong(this.LAST_ALARM_TIME, 0);
    }

    private void setLastAlarmTime()
    {

        this.prefs.edit().putLong(this.LAST_ALARM_TIME, System.currentTimeMillis()).apply();
    }

    private boolean canSendAlert()
    {
        boolean canSend = false;

        long current = System.currentTimeMillis();
        long last = this.lastAlarmTime();
        long difference = current - last;
        // The check is strictly greater. With the last send at 1,000,000 ms, 1,900,000 is still
        // blocked and 1,900,001 is allowed.
        if (difference > FIFTEEN_MINS_MILLIS) {
            canSend = true;
        }

        return canSend;
    }

    private Set<String> dequeueAlerts(JSONObject... alertIds)
    {
        // Copies, since the sets returned by SharedPreferences must not be modified
        Set<String> queuedAlerts = new HashSet<String>(this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
        Set<String> clearedAlerts = new HashSet<String>(this.prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>()));
        try {
            for (int i = 0; i < alertIds.length; i++) {
                queuedAlerts = this.removeQueuedAlerts(queuedAlerts, i, alertIds);
                clearedAlerts = this.addClearAlert(clearedAlerts, i, alertIds);
            }
        } catch (Exception ex) {
            // A malformed stored entry stops the loop, but the sets as changed so far are still
            // saved.
            Log.e(TAG, ex.getMessage(), ex);
        }

        this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, queuedAlerts).putStringSet(CLEARED_ALERT_IDS, clearedAlerts).apply();
        return queuedAlerts;
    }

    protected Set<String> addClearAlert(Set<String> clearedAlerts, int i, JSONObject... alertIds) throws JSONException
    {
        // Changes and returns the given set itself. An id already present is skipped, so repeated
        // clears keep one entry.
        boolean shouldAdd = true;
        for (String alertString : clearedAlerts) {
            JSONObject obj = new JSONObject(alertString);
            if (alertIds[i].optString(ALERT).equals(obj.optString(ALERT))) {
                shouldAdd = false;
                break;
            }
        }
        if (shouldAdd) {
            clearedAlerts.add(alertIds[i].toString());
        }
        return clearedAlerts;
    }

    protected Set<String> removeQueuedAlerts(Set<String> queuedAlerts, int i, JSONObject... alertIds) throws JSONException
    {
        // Only the first entry with the id is removed. queueAlerts keeps ids unique.
        String stringToRemove = null;
        for (String alertString : queuedAlerts) {
            JSONObject obj = new JSONObject(alertString);
            if (alertIds[i].optString(ALERT).equals(obj.optString(ALERT))) {
                stringToRemove = alertString;
                break;
            }
        }
        if (stringToRemove != null) {
            queuedAlerts.remove(stringToRemove);
        }
        return queuedAlerts;
    }

    private Set<String> queueAlerts(JSONObject... alertIds)
    {
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> queuedAlerts = new HashSet<String>(this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));

        try {
            for (int i = 0; i < alertIds.length; i++) {
                boolean shouldAdd = true;
                for (String alertString : queuedAlerts) {
                    JSONObject obj = new JSONObject(alertString);
                    // Alerts match by id only, so requeueing an id keeps the first stored message.
                    if (alertIds[i].optString(ALERT).equals(obj.optString(ALERT))) {
                        shouldAdd = false;
                        break;
                    }
                }
                if (shouldAdd) {
                    queuedAlerts.add(alertIds[i].toString());
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, queuedAlerts).apply();
        return queuedAlerts;
    }

    private JSONObject buildAlert(String id, String message)
    {
        JSONObject obj = new JSONObject();
        try {
            // putOpt skips null values, so a null message leaves the key out. Alerts without an id
            // compare equal to each other.
            obj.putOpt(ALERT, id);
            obj.putOpt(MESSAGE, message);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return obj;
    }

    private JSONObject[] buildAlerts(String... alertIds)
    {
        JSONObject[] objs = new JSONObject[alertIds.length];
        for (int i = 0; i < alertIds.length; i++) {
             objs[i] = this.buildAlert(alertIds[i], null);
        }
        return objs;
    }

    private void deleteQueuedAlerts()
    {
        // A null set removes the key, so later reads get the empty default.
        this.prefs.edit().putStringSet(QUEUED_ALERT_IDS, null).apply();
    }

    private void deleteQueuedClearAlerts()
    {
        this.prefs.edit().putStringSet(CLEARED_ALERT_IDS, null).apply();
    }

    private void scheduleNextSendTime()
    {
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, AlertReceiver.class);
        // The request code and intent are the same each time, so a new alarm replaces the pending
        // one instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fires once fifteen minutes have passed since the last successful send. A last send at T
        // gives T + 900000 ms.
        long next = this.lastAlarmTime() + FIFTEEN_MINS_MILLIS;
        manager.set(AlarmManager.RTC_WAKEUP, next, pending);
    }

    private void cleanupAlertsAndSetTimes()
    {
        // Cleared ids are not removed here. sendAlerts deletes them after posting.
        this.setLastAlarmTime();
        this.deleteQueuedAlerts();

        Log.i(TAG, "cleaning up");
    }

    private JSONObject getAlertsSpecifyShouldClear(boolean shouldClear)
    {
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            Set<String> alertIds;
            if (shouldClear) {
                alertIds = this.prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>());
                // The queued payload is {"alerts":[...]}. The clear payload adds "action":"clear".
                obj.put(KEY_ACTION, CLEAR);
            } else {
                alertIds = this.prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>());
            }

            for (String string : alertIds) {
                array.put(new JSONObject(string));
            }
            obj.put(KEY_ALERTS, array);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return obj;
    }

    void sendAlerts(final Context context)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            public void run()
            {

                Log.i(TAG, "send alerts");

                // The lock is held through both network posts, so public send and clear calls wait
                // until this finishes.
                synchronized (instanceLock) {
                    if (AlertManager.this.canSendAlert()) {
                        AlertManager.this.nextAlertSendTime = AlertManager.this.NO_SCHEDULED_SEND_TIME;
                        Log.i(TAG, "can send");

                        // This is posted even when the queue is empty.
                        JSONObject alerts = getAlertsSpecifyShouldClear(false);
                        // The queue and timer are reset only on success. After a failure the
                        // alerts stay queued and the next call may retry at once.
                        if (HttpAlertsService.postAlerts(alerts, context, tenantHandle, deviceId)) {
                            cleanupAlertsAndSetTimes();
                        }

                        alerts = getAlertsSpecifyShouldClear(true);
                        // Cleared ids are deleted once this post succeeds; after a failure they are
                        // sent again with the next send.
                        if (HttpAlertsService.postAlerts(alerts, context, tenantHandle, deviceId)) {
                            deleteQueuedClearAlerts();
                        }

                    } else {
                        try {

                            Log.i(TAG, "cannot send");

                            // While throttled, alerts stay persisted and an alarm retries through
                            // AlertReceiver.
                            AlertManager.this.scheduleNextSendTime();

                        } catch (Exception ex) {


                        }
                    }
                }
            }
        });
    }
}
