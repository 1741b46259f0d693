/*
 * Carries out management commands that MDMService passes in, and reports back to that service.
 * Each constructor links itself to its MDMService through setAction, so the two objects hold each
 * other. handleActionMessage answers callidle at once and skips commands whose non-empty id was
 * already recorded. It runs every other command through handleDeviceAction and acknowledges it
 * with status acknowledged or Error, except the five actions isMokiSpaceAction lists.
 * handleDeviceAction performs wipe, lock, password reset, reboot, profile removal and screen wake
 * itself, and rebroadcasts restart and every unmatched action to this app's own receivers, copying
 * message fields as extras.
 */
package com.tormetia.appregistration;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.util.Preferences;
import com.tormetia.appregistration.util.Utils;

import org.json.JSONObject;

/**
 * Will handle actions on the device
 */
public class MDMAction {
    /**
     * Also used as the wake lock tag in wakeupScreen.
     */
    private final static String TAG = "com.tormetia.appregistration.MDMAction";

    /**
     * Creates its own MDMService from the context.
     */
    public MDMAction(final Context context) {
        this.service = new MDMService(context);
        this.service.setAction(this);
    }

    /**
     * Uses a service the caller already holds; both constructors tell the service about this
     * object.
     */
    public MDMAction(final MDMService serv) {
        this.service = serv;
        this.service.setAction(this);
    }

    private MDMService service;

    /**
     * An exception from the device action is caught before the acknowledgement, so the command is
     * still acknowledged. Any other exception inside the try, from the duplicate check or the
     * service calls, only reaches the log, so the method returns normally.
     */
    public void handleActionMessage(final Context context, final String action, final String id, final JSONObject message) throws Exception {
        Log.i(TAG, "Action: " + action + " Body: " + message.toString());

        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        try {
            // callidle is answered before the duplicate check, so it runs every time and is never
            // acknowledged.
            if (action.equals("callidle")) {
                this.service.sendIdle(context);
            } else if (!id.equals("") && Preferences.commandIdExists(id, context)) {
                // command has allready been run, don't rerun
            } else {
                // Stays acknowledged only when handleDeviceAction returns normally.
                String status = "acknowledged";
                try {
                    handleDeviceAction(context, action, message, devicePolicyManager);
                } catch (Exception e) {
                    status = "Error"; // unknown status. will send out payload, so the service knows to re-send.
                }
                // send acknowledged, unless mokispace
                if (!isMokiSpaceAction(action)) {
                    this.service.sendActionAcknowledged(context, action, id, status);
                }

            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * These actions still run, and since handleDeviceAction has no branch for them they are
     * rebroadcast; they are only left without an acknowledgement from here.
     */
    private boolean isMokiSpaceAction(final String action) {
        return action.equals("installapp") || action.equals("remove_app") || action.equals("query_ext")
                || action.equals("query_managed_app_list") || action.equals("query_app_list");
    }

    /**
     * @param context
     * @param action
     * @param message
     * @param devicePolicyManager
     * @throws Exception
     */
    private void handleDeviceAction(final Context context, final String action, final JSONObject message, final DevicePolicyManager devicePolicyManager) throws Exception {
        // Names are matched exactly and case-sensitively, in this order; a name matching none
        // falls through to the rebroadcast at the end.
        if (action.equals("wipe")) {
            // Flags 0 asks for a plain wipe with none of the optional wipe flags.
            devicePolicyManager.wipeData(0);
        } else if (action.equals("lock")) {
            devicePolicyManager.lockNow();
        } else if (action.equals("resetpass")) {
            devicePolicyManager.resetPassword("", 0);
        } else if (action.equals("restart")) {
            // The broadcast goes out before handleReboot, so receivers hear of the restart ahead
            // of the reboot command.
            broadcastAction(context, action, message); // rebroadcast to mdmservice
            handleReboot(); // then reboot the device
        } else if (action.equals("removeprofile")) {
            // The action is the package name with the unregister suffix joined on, the name
            // MokiManage's unregister receiver listens for; e.g. package a.b gives
            // a.bcom.tormetia.manage.api.unregister.
            final Intent unregisterIntent = new Intent(context.getPackageName() + "com.tormetia.manage.api.unregister");
            context.sendBroadcast(unregisterIntent);
        } else if (action.equals("wake")) {
            wakeupScreen(context);
        } else { // rebroadcast action to Manage Service
            broadcastAction(context, action, message);
        }
    }

    private void wakeupScreen(final Context context) {
        final PowerManager powerService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes taking the full wake lock turn the screen on, not only keep
        // it on.
        final PowerManager.WakeLock wakeLock = powerService.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // Held for ten seconds; the screen then follows its usual timeout.
        wakeLock.acquire(10 * 1000);
    }

    /**
     * Sends one broadcast carrying the device data, the action name and up to four message fields.
     */
    private void broadcastAction(final Context context, final String action, final JSONObject message) {
        final Intent i = new Intent("com.tormetia.manage.MokiManangeAction");
        // Only this app's receivers get the device data and the token.
        i.setPackage(context.getPackageName());
        // The shared Device is turned into text at send time, so receivers get its state as it is
        // now.
        i.putExtra("devicedata", Device.sharedInstance(context).toString());
        i.putExtra("action", action);
        Log.i(TAG, "re broadcasting action:  " + action + ", " + message.toString());


        // Each of notification, token, CommandUUID and payload is copied only when present and
        // non-empty, as optString gives an empty string for a missing key; with a null message
        // only device data and action are sent.
        if (null != message) {
            final String notification = message.optString("notification");
            if (!notification.equals("")) {
                i.putExtra("notification", notification);
            }

            final String token = message.optString("token");
            if (!token.equals("")) {
                i.putExtra("token", token);
                Log.i(TAG, "Token received");
            }

            final String uuid = message.optString("CommandUUID");
            if (!uuid.equals("")) {
                i.putExtra("CommandUUID", uuid);
            }

            final String payload = message.optString("payload");
            if (!payload.equals("")) {
                i.putExtra("payload", payload);
            }
        }

        context.sendBroadcast(i);
    }

    /**
     * Handles a reboot..
     */
    public void handleReboot() {
        final String cmd = "/system/bin/reboot";
        Utils.runCommands(cmd);
    }

    /**
     * Swaps the service used for idle and acknowledgement replies; unlike the constructors, it
     * does not call setAction on the new service.
     */
    public void setService(final MDMService service) {
        this.service = service;
    }
}
