/*
 * Registers, silently enrolls and unregisters this device with the management server, through one
 * process-wide instance. Each begin method queues a Runnable on BackgroundThreadQueue that calls
 * the /appregistration endpoint through sendMessage. It records the tenant and invite code on the
 * shared Device and a needs-registration flag in the preferences, then broadcasts the reply text
 * or "FAILED" under a package-prefixed action. Tenant handle, tenant id and short code are cached
 * in fields and reloaded from the Device when the cache is empty. Listeners added here are called
 * only through notifyListeners.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This will handle registration and un-registration
 *
 *  Send off Enrollment request
 * 	Notify the listeners with the message:
 * 		Notify that it succeeded or failed
 * 		NOTIFICATION_REG_FINISHED & NOTIFICATION_MESSAGE
 */
public class AppRegistration {
    private final String TAG = "AppRegistration";
    /**
     * Preference key of the needs-registration flag. TENANT, TENANT_ID and SHORT_CODE are the keys
     * copied over from the default preferences, and the first two are also Device property names.
     */
    private final String NEEDSREG = "moki_needs_reg";
    private final String TENANT = "tenantHandle";
    private final String TENANT_ID = "tenantid";
    private final String SHORT_CODE = "moki_short_code";

    private SharedPreferences sharedPrefs;
    private String appToken;
    private String tenantHandle, tenantId, shortCode;
    private Device device = null;
    private ArrayList<NotificationListener> listeners;
    private Context context;
    /** Holds the reachability of the server */
    private boolean reachable;

    /**
     * Names in server replies. EnrollDeviceInvite marks a found tenant in the GET reply, and a
     * status equal to "registered" marks a successful PUT.
     */
    private static final String KEY_ENROLL = "EnrollDeviceInvite", KEY_TENANT_HANDLE = "tenantHandle", KEY_TENANT_ID = "tenantid", KEY_STATUS = "status", KEY_REGISTERED = "registered", KEY_PAYLOAD = "payload";

    /**
     * Not final, because the constructor prefixes both actions with the package name. Receivers
     * must read these fields after the instance exists; for package com.example the action becomes
     * com.examplecom.tormetia.appregistration.FINISHED_REGISTRATION.
     */
    public static String NOTIFICATION_REG_FINISHED = "com.tormetia.appregistration.FINISHED_REGISTRATION";
    public static String NOTIFICATION_UN_REG_FINISHED = "com.tormetia.appregistration.FINISHED_UN_REGISTRATION";

    public static final String NOTIFICATION_MESSAGE = "message";

    private static AppRegistration sharedInstance;
    /**
     * Held for the whole of a beginRegistration run, so two registrations queued at once never
     * interleave their GET and PUT. The other begin methods do not take this lock.
     */
    private static final Object regLock = new Object();
    /**
     * Every server call uses this path and differs only by HTTP method: GET looks up the tenant
     * for a code, PUT registers, and DELETE unregisters.
     */
    private static final String ENDPOINT_REGISTRATION = "/appregistration";


    /**
     * Use this as the only means of getting a AppRegistration object.
     *
     * @param appToken
     * @param context
     * @return
     */
    public static AppRegistration sharedInstance(final String appToken, final Context context) {
        // The first call creates the instance. Later calls return it unchanged and ignore their
        // token and context.
        if (sharedInstance == null) {
            sharedInstance = new AppRegistration(appToken, context);
            sharedInstance.appToken = appToken;
        }
        return sharedInstance;
    }

    private AppRegistration(final String appToken, final Context context) {
        NOTIFICATION_REG_FINISHED = context.getPackageName() + NOTIFICATION_REG_FINISHED;
        NOTIFICATION_UN_REG_FINISHED = context.getPackageName() + NOTIFICATION_UN_REG_FINISHED;

        this.device = Device.sharedInstance(context);
        this.context = context;

        this.listeners = new ArrayList<NotificationListener>();
        // The same file the host writes "baseurl" into, so getUrl sees that address.
        this.sharedPrefs = context.getSharedPreferences(context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
        // migrate values from the default preferences if missing
        transferValidPrefs(context);

    }

	/**
	 * Was storing data in default preferences, if that data exists, but is not
	 * added to the copy, then backup and do so so normal operations work
	 *
	 * @param context
	 */
    private void transferValidPrefs(final Context context) {

        final String[] keys = new String[]{TENANT, TENANT_ID, SHORT_CODE};
        final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = this.sharedPrefs.edit();

        for (int i = 0; i < keys.length; i++) {
            String val = defaults.getString(keys[i], null);

            // Null or empty default values are skipped, and a key already present in the new file
            // is never overwritten. Repeating this on each construction therefore changes nothing
            // after the first copy.
            if ((val == null) || (val.length() <= 0)) {
                continue; // nothing there, next
            }

            if (this.sharedPrefs.getString(keys[i], null) == null) {  // non-existent in new pref file
                // migrate
                edit.putString(keys[i], val);
            }
        }

        // One commit covers all copied keys; when nothing was copied, an empty edit is committed.
        edit.commit();

    }

	/**
	 * Begins a registration request. If it fails, it will
	 * attempt to reverse it. Either way a NOTIFICATION_REG_FINISHED
	 * broadcast is sent when it's complete/failed.
	 *
	 * @param code
	 */
    public void beginRegistration(final String code) {
        beginRegistration(code, null);
    }

	/**
	 * Begins a registration request. If it fails, it will
	 * attempt to reverse it. Either way a NOTIFICATION_REG_FINISHED
	 * broadcast is sent when it's complete/failed.
	 *
	 * @param code
	 * @param nickName optional nickname for the device
	 */
    public void beginRegistration(final String code, final String nickName) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            public void run() {
                // getTenant and registerApp read the code back through getShortCode, so it is
                // saved ahead of the locked section.
                setShortCode(code); // set before check-in
                synchronized (regLock) {
                    final String LOG_TAG = "AppRegistration";
                    final String udid = Device.getDeviceId(AppRegistration.this.context);

                    Log.i(LOG_TAG, "Registering With Code: " + code + " UDID: " + udid);
                    String response = "";
                    try {
                        // getTenant returns "" once it has saved the tenant from an
                        // EnrollDeviceInvite reply. Any other reply comes back as is and is
                        // broadcast unchanged, and the else branch still clears the
                        // needs-registration flag.
                        response = getTenant(udid, device);
                        if (response.equals("")) { // found tenant...

                            if (!(nickName == null)) { // Set if not null
                                device.setNickName(nickName);
                            }
                            // Now register app if tenant previously fetched
                            String regResponse = registerApp(udid, appToken, getTenantHandle(), getShortCode(), device);
                            // The reply to the PUT becomes the broadcast message whether it
                            // succeeded or not. Only a status of "registered" clears the flag, and
                            // a reply that is not JSON throws and takes the FAILED path.
                            response = regResponse;

                            Log.i(LOG_TAG, "RegisterApp Response: " + regResponse);

                            final JSONObject data = new JSONObject(response);
                            final String status = data.optString(KEY_STATUS);
                            final JSONObject payload = data.optJSONObject(KEY_PAYLOAD);

                            if ((status != null) && status.equals(KEY_REGISTERED)) {
                                setNeedsReg(false);
                            }
                        } else {
                            // in this case there is a device record and it's new_user and could not be updated. ex unknown device
                            setNeedsReg(false);
                        }
                    } catch (final Exception e) {
                        // Any exception, from the network or from parsing, clears the stored short
                        // code and tenant and reports FAILED. The needs-registration flag is left
                        // as it was.
                        Log.e(LOG_TAG, "Error registering" + e.getMessage(), e);
                        // Something bad happened. Unregister and send
                        // notification
                        unregister();
                        response = "FAILED";
                    }

                    // Sent in every case and inside the lock, so exactly one finished broadcast
                    // follows each call.
                    sendNotification(NOTIFICATION_REG_FINISHED, response);
                }
            }
        });
    }

	/**
	 * Unregisters the registered devices.
	 */
    public void beginUnregistering() {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            public void run() {
                final String udid = AppRegistration.this.device.deviceId(AppRegistration.this.context);
                Log.i(TAG, "Un-Registering With Code: " + AppRegistration.this.shortCode + " UDID: " + udid);
                String response = "";
                try {
                    // The DELETE goes out first, using the tenant id still stored. The local code
                    // and tenant are cleared after it returns, and on failure they are cleared
                    // anyway, so either way the device ends with no local tenant.
                    final String resp = unregister(udid);
                    unregister();
                    response = resp;
                } catch (final Exception e) {
                    Log.e(TAG, "Error un-registering", e);
                    // Something bad happened. Unregister and send notification
                    unregister();
                    response = "FAILED";
                }
                sendNotification(NOTIFICATION_UN_REG_FINISHED, response);
            }
        });
    }

    public void beginSilentEnrollWithTenantId(final String tenantId) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            public void run() {
                final String udid = AppRegistration.this.device.deviceId(AppRegistration.this.context);
                Log.i(TAG, "Registering With Code: " + AppRegistration.this.shortCode + " UDID: " + udid);
                String response = "";
                try {
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", AppRegistration.this.appToken);
                    params.put("UDID", udid);
                    params.put("tenantid", tenantId);
                    // Unlike beginRegistration, there is no GET lookup and no short code. The
                    // caller gives the tenant id, which is sent as a parameter with the device
                    // JSON as the body.
                    final String regResponse = sendMessage(ENDPOINT_REGISTRATION, "PUT", params, AppRegistration.this.device.getDevice().toString());
                    response = regResponse; // final response will be from register..

                    final JSONObject data = new JSONObject(response);
                    final String status = data.optString(KEY_STATUS);
                    final JSONObject payload = data.optJSONObject(KEY_PAYLOAD);
                    if ((status != null) && status.equals(KEY_REGISTERED) ) {
                        // A registered reply without a payload object throws here, which ends in
                        // the catch below and a FAILED broadcast.
                        payload.putOpt(KEY_TENANT_ID, tenantId); // tenant id is not in return, but saving value anyways
                        setTenant(payload);
                        setNeedsReg(false);
                    }


                } catch (final Exception e) {
                    Log.e(TAG, "Error registering", e);
                    // Something bad happened. Unregister and send notification
                    unregister();
                    response = "FAILED";
                }
                sendNotification(NOTIFICATION_REG_FINISHED, response);
            }
        });
    }

    /**
     * Gets the tenant associated with the device being registered
     *
     * @param udid
     * @param device
     * @return The original response, tenant should be handled internally
     * @throws Exception
     */
    private String getTenant(final String udid, final Device device) throws Exception {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("shortCode", getShortCode());
        params.put("UDID", udid);
        // The raw reply goes to the device before it is parsed, even when it carries no tenant.
        final String response = sendMessage(ENDPOINT_REGISTRATION, "GET", params, null); // GET, no
        // message
        device.addRegistrationDetails(response);
        final JSONObject data = new JSONObject(response);
        // When the reply has EnrollDeviceInvite, its tenantHandle and tenantid are saved and ""
        // signals success to the caller. For example,
        // {"EnrollDeviceInvite":{"tenantHandle":"t","tenantid":"7"}} stores t and 7.
        if (data.has(KEY_ENROLL)) {
            final JSONObject enroll = data.optJSONObject(KEY_ENROLL);
            setTenant(enroll);
            return "";
        } else {
            return response;  // include error messages
        }
    }

    /**
     * PUT with token, UDID, tenant handle and short code as parameters and the device JSON as the
     * body. The raw reply is returned for the caller to parse.
     */
    private String registerApp(final String udid, final String appToken, final String tenant_handle, final String code, final Device device) throws Exception {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", appToken);
        params.put("UDID", udid);
        params.put("tenant", tenant_handle);
        params.put("shortCode", code);

        return sendMessage(ENDPOINT_REGISTRATION, "PUT", params, device.getDevice().toString());
    }

    /**
     * Clears the local short code to "" and the tenant through setTenant(null), and both are
     * persisted through the device. The server is not contacted.
     */
    private void unregister() {
        setShortCode("");
        setTenant(null);
    }

	/**
	 * Send a message about the registration
	 *
	 * @param action
	 * @param message
	 */
    public void sendNotification(final String action, final String message) {
        // The broadcast carries the message under the "message" extra, and the action is one of
        // the package-prefixed constants.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra(NOTIFICATION_MESSAGE, message);
        this.context.sendBroadcast(broadcastIntent);
    }

    /**
     * Send a message from this SDK to the server.
     *
     * @param message
     */
    public String sendMessage(final String postfix, final String method, final HashMap<String, String> params, final String message) throws Exception {
        return sendMessage(postfix, method, params, null, message);
    }

    /**
     * Send a message from this SDK to the server.
     *
     * @param params
     * @param message
     */
    public String sendMessage(final String postfix, final String method, final HashMap<String, String> params, final HashMap<String, String> customHeaders, final String message) throws Exception {
        // The address is the stored base URL plus the postfix; with no "baseurl" saved, getUrl
        // gives "" and the address is the postfix alone. Headers may be null, as the four-argument
        // overload passes.
        return HttpRequest.sendRequest(getUrl() + postfix, method, customHeaders, params, message);

    }

    public boolean needsReg() {
        // True until a registration stores false, so a fresh install reports that it needs
        // registration.
        return this.sharedPrefs.getBoolean(NEEDSREG, true);
    }

    private void setNeedsReg(final boolean needsReg) {
        // commit writes synchronously, so the flag is stored before the broadcast that follows it.
        this.sharedPrefs.edit().putBoolean(NEEDSREG, needsReg).commit();
    }

    /**
     * Returns the current tenant.
     */
    public String getTenantHandle() {
        // A null or empty cached handle is reloaded from the device on every call, so after
        // setTenant(null) the device's stored value decides.
        if ((this.tenantHandle == null) || ((this.tenantHandle != null) && this.tenantHandle.equals(""))) {
            this.tenantHandle = this.device.getTenantHandle();
        }
        return this.tenantHandle;
    }


    /**
     * Returns the current tenant id.
     */
    public String getTenantId() {
        if ((this.tenantId == null) ||  this.tenantId.equals("") ) {
            this.tenantId = this.device.getTenantId();
        }
        return this.tenantId;
    }

    /**
     * Sets the tenant, used to keep track of when in the middle of registration
     * or upon un-registering
     *
     * @param tenant
     */
    private void setTenant(final JSONObject tenant) {
        // Null clears the handle and id to "" in both the device and the cache. Otherwise
        // optString stores "" for a missing key, never null. device.save persists either case.
        if (tenant == null) {
            this.device.addProperty(TENANT, "");
            this.device.addProperty(TENANT_ID, "");
            this.tenantHandle = "";
            this.tenantId = "";
        } else {
            this.device.addProperty(TENANT, tenant.optString(KEY_TENANT_HANDLE));
            this.device.addProperty(TENANT_ID, tenant.optString(KEY_TENANT_ID));
            this.tenantHandle = tenant.optString(KEY_TENANT_HANDLE);
            this.tenantId = tenant.optString(KEY_TENANT_ID);
        }
        this.device.save();
    }

    public String getShortCode() {
        // Only null triggers a reload from the device. The "" set by unregister() is therefore
        // kept rather than reread, unlike in the tenant getters.
        if (this.shortCode == null) {
            this.shortCode = this.device.getInviteCode();
        }
        return this.shortCode;
    }

    /**
     * Sets the shortcode
     * @param code
     */
    private void setShortCode(final String code) {
        // The code is stored on the device as "invitationcode" and saved before the cache is
        // updated.
        this.device.addProperty("invitationcode", code);
        this.device.save();
        this.shortCode = code;
    }

    public String getAppToken() {
        return this.appToken;
    }

    public boolean isRegistered() { return this.device.isRegistered(); }

    public String getUrl() {
        return this.sharedPrefs.getString("baseurl", "");
    }

    public void addNotificationListener(final NotificationListener listener) {
        synchronized (this.listeners) {
            // Adding the same listener twice, judged by equals, keeps a single entry.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeNotificationListener(final NotificationListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void notifyListeners(final JSONObject responsePayload) {
        synchronized (this.listeners) {
            // Ones to remove..
            final ArrayList<NotificationListener> toRemove = new ArrayList<NotificationListener>();

            for (final NotificationListener listener : this.listeners) {
                listener.receivedNotification(responsePayload);
                if (listener.shouldRemoveListener()) {
                    toRemove.add(listener);
                }
            }

            if (toRemove.size() > 0) {
                this.listeners.removeAll(toRemove);
            }
        }
    }

    /**
     * Unregisters the registered devices.
     *
     * @param udid
     */
    private String unregister(final String udid) throws Exception {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", this.appToken);
        params.put("UDID", udid);
        // Sends the cached or device-stored tenant id. The flag is set back to true only when the
        // DELETE returns without throwing.
        params.put(TENANT_ID, getTenantId());
        final String response = sendMessage(ENDPOINT_REGISTRATION, "DELETE", params, this.device.getDevice().toString());
        setNeedsReg(true);

        return response;
    }


}
