/*
 * Runs the device side of an MDM exchange. addDevice enrolls the device by PUTting a TokenUpdate
 * message to the enroll endpoint and saving the returned token. sendActionAcknowledged and
 * sendIdle report status to the manage endpoint: getExtras, buildPayload and the two
 * sendStatusSync overloads assemble and send the body. Any action plus CommandUUID in a reply is
 * passed to the shared MDMAction. Both endpoints are appended to a base URL read from the private
 * preferences opened in the constructor, so that preference must already be stored before a
 * request is made.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.model.Device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds communication for MDM stuff, and data for device enrollment
 */

public class MDMService {

    /**
     * One handler shared by sendActionAcknowledged, sendIdle and setAction, so every server reply
     * carrying a command is dispatched to the same MDMAction.
     */
    private MDMAction action;
    private final String ENDPOINT_MANAGE = "/androidmanage";
    private final String ENDPOINT_ENROLL = "/androidenroll";
    private final String TAG = "MDMService";
    private final String VALUE_QUERY_RESPONSE = "QueryResponses";
    private SharedPreferences sharedPrefs;

    public MDMService(final Context context){
       // The preferences file name is the package name with "mokimanage" appended, and getBaseUrl
       // reads from it.
       this.sharedPrefs = context.getSharedPreferences(
              context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
    }


    /**
     * Adds a device
     *
     * @param device
     * @param context
     * @return
     */
    public String addDevice(final Device device, final boolean checkout, final Context context) throws Exception {

        Log.i(TAG, "addDevice checkout: " + checkout);
        final JSONObject data = new JSONObject();
        data.put("messageType", "TokenUpdate");
        data.put("tenantID", device.getTenantId());

        // Device data keys are copied after messageType and tenantID, so a same-named key in the
        // device data replaces those values in the enroll message.
        final JSONObject deviceData = device.getData();
        final Iterator<String> keys = deviceData.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            data.put(key, deviceData.get(key));

        }

        final String url = getBaseUrl() + ENDPOINT_ENROLL;
        final String response = HttpRequest.sendRequest(url, "PUT", null, null, data.toString());
        Log.i(TAG, (checkout ? "Check-out" : "Check-in") + " Response: " + response);

        final JSONObject json = new JSONObject(response);
        // Three outcomes: an error field returns its text, a non-empty token is saved and "" is
        // returned, and anything else returns the retry message.
        if (!json.has("error")) {
            final String token = json.optString("token");
            // optString yields "" both when the token is absent and when it is empty, so both
            // cases take the retry branch.
            if (token.length() > 0) {
                device.setApiToken(json.optString("token"));
                device.save();
            } else {
                return "No Managed device token was returned.  Please wait 15 seconds and try again.";
            }
            return "";
        } else {
            return json.getString("error");
        }
    }

    /**
     * Builds the profile request payload from the stored details, and extra params if sent.
     *
     * @param device
     * @param status
     *            will be mapped to "Status"
     * @param id
     *            will be mapped to "CommandUUID"
     * @param extraParams
     * @return
     * @throws Exception
     */
    private JSONObject buildPayload(final Device device, final String status, final String id, final Map<String, Object> extraParams) throws Exception {
        final JSONObject data = new JSONObject();
        final JSONObject payload = device.getData();
        // getString throws when the device data has no UDID, which aborts the whole send before
        // any request is made.
        data.put("UDID", payload.getString("UDID"));

        data.put("Status", status);

        // Extras are added after Status and before CommandUUID. For example, extras {"Status":"x"}
        // with status "ok" send Status "x", while a CommandUUID extra is replaced by a non-null
        // id.
        if (extraParams != null) { // has extras
            for (final String s : extraParams.keySet()) {
                data.put(s, extraParams.get(s));
            }
        }

        if (id != null) { // add command if non-null
            data.put("CommandUUID", id);
        }

        return data;
    }

    /**
     * handles extra params and gives them back in a map, so they can be added
     * easily
     *
     * @param action
     * @param device
     * @return
     */
    private Map<String, Object> getExtras(final String action, final Device device) throws Exception {
        final Map<String, Object> params = new HashMap<String, Object>();
        // For "query" or "query_ext" the whole device data object is nested under QueryResponses.
        // Any other action gives an empty map, so only UDID, Status and CommandUUID are sent.
        if (action.equals("query_ext") || action.equals("query")) {
            params.put(VALUE_QUERY_RESPONSE, device.getData());
        }
        return params;
    }

    /**
     * Notifies server device has received an action
     *
     * @param context
     * @param mAction
     * @param id
     * @param status
     *            additional info to pass to the server
     */
    public void sendActionAcknowledged(final Context context, final String mAction, final String id, final String status) {
        try {
            final Device device = Device.sharedInstance(context);

            final Map<String, Object> extras = getExtras(mAction, device);

            final String responseStr = sendStatusSync(device, status, id, extras);

            Log.i(TAG, "Ack Response: " + responseStr);
            final JSONObject response = new JSONObject(responseStr);

            // Check for actions..
            final String responseAction = response.optString("action");
            final String commandId = response.optString("CommandUUID");
            // A reply is treated as a new command only when both action and CommandUUID are
            // non-empty, because optString returns "" for missing keys.
            if (!responseAction.equals("") && !commandId.equals("")) {
                if (this.action == null) {
                    this.action = new MDMAction(this);
                }
                this.action.handleActionMessage(context, responseAction, commandId, response);
            }

        } catch (final Exception e) {
            // Every failure, from network, JSON or the handler, is only printed, so the caller
            // never learns whether the acknowledgement was delivered.
            e.printStackTrace();
        }
    }

    /**
     * Tell server to transition,
     *
     * will handle response parsing and handling implicitly.
     *
     * @param context
     */
    public void sendIdle(final Context context) {
        try {
            final String responseStr = sendIdle(Device.sharedInstance(context));

            Log.i(TAG, "Idle Resp: " + responseStr);
            final JSONObject response = new JSONObject(responseStr);

            // Check for actions..
            final String responseAction = response.optString("action");
            final String commandId = response.optString("CommandUUID");
            if (!responseAction.equals("") && !commandId.equals("")) {
                this.action.handleActionMessage(context, responseAction, commandId, response);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Send off an idle message about the device.
     *
     * @param device
     * @throws Exception
     */
    private String sendIdle(final Device device) throws Exception {
        // The empty HashMap selects the Map overload, and the null id leaves out CommandUUID. The
        // body becomes {"UDID":…, "Status":"idle"}.
        return sendStatusSync(device, "idle", null, new HashMap<String, Object>());
    }

    /**
     * *** DO NOT USE UNLESS ON AN ASYNC THREAD!!!! *** Send a message to the server
     *
     * @param device
     *            The device to send.
     * @param status
     *            any type of additional info the user needs to pass to the
     *            server
     * @param id
     */
    private String sendStatusSync(final Device device, final String status, final String id, final JSONObject message) throws Exception {
        final HashMap<String, String> params = new HashMap<String, String>();
        // The tenant handle is passed separately as params. Status and id are not used here
        // because they are already inside message.
        params.put("tenant", device.getTenantHandle());
        final String url = getBaseUrl() + ENDPOINT_MANAGE;
        return HttpRequest.sendRequest(url, "PUT", null, params, message.toString());
    }

    /**
     * Sends a status sync, but adds extras into the heirarchy
     *
     * @param device
     * @param status
     * @param id
     * @param extraParams
     * @return
     * @throws Exception
     */
    private String sendStatusSync(final Device device, final String status, final String id, final Map<String, Object> extraParams) throws Exception {
        // Builds the JSON body first, then delegates to the JSONObject overload, which performs
        // the actual PUT.
        final JSONObject payload = buildPayload(device, status, id, extraParams);
        return sendStatusSync(device, status, id, payload);
    }


    /**
     * @param action
     *            the action to set
     */
    public void setAction(final MDMAction action) {
        this.action = action;
    }

    private String getBaseUrl() {
        // "baseurl" is the preference key every request URL starts from.
        return this.sharedPrefs.getString("baseurl", "");
    }
}
