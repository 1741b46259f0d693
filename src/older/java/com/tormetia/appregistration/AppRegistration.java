/*
 * Drives a device's enrollment with a server through the /appregistration endpoint and keeps the
 * resulting tenant and short code on the shared Device record. beginRegistration,
 * beginSilentEnrollWithTenantId and beginUnregistering each run their HTTP calls in an AsyncTask.
 * Afterwards, on the main thread, each broadcasts a package-scoped intent whose "message" extra
 * carries the server reply or "FAILED". The needs-registration flag, an init flag and the base URL
 * live in a private preferences file named after the package. Tenant handle, tenant id and short
 * code are cached in fields and fall back to Device when empty.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AppRegistration {

    private static AppRegistration sharedInstance;
    private final String TAG="AppRegistration";
    private final String NEEDSREG = "moki_needs_reg";
    private final String TENANT = "tenantHandle";
    private final String TENANT_ID= "tenantid";
    private final String SHORT_CODE = "moki_short_code";
    private final String INITIALIZE = "moki_init";
    private static final String KEY_ENROLL = "EnrollDeviceInvite";
    private static final String KEY_TENANT_HANDLE = "tenantHandle";
    private static final String KEY_TENANT_ID= "tenantid";
    private static final String KEY_STATUS= "status";
    private static final String KEY_REGISTERED= "registered";
    private static final String KEY_PAYLOAD= "payload";
    public static String NOTIFICATION_REG_FINISHED = "com.tormetia.appregistration.FINISHED_REGISTRATION";
    public static String NOTIFICATION_UN_REG_FINISHED = "com.tormetia.appregistration.FINISHED_UN_REGISTRATION";
    public static final String NOTIFICATION_MESSAGE ="message";
    private static final String ENDPOINT_REGISTRATION = "/appregistration";
    private SharedPreferences sharedPrefs;
    private Device device = null;
    private boolean reachable;

    private String tenantHandle;
    private String tenantId;
    private String shortCode;
    private String appToken;
    private Context context;
    private ArrayList<NotificationListener> listeners;
    private static final Object regLock = new Object();


    /**
     * Not synchronized. The first call's token and context are kept for the life of the process,
     * and the arguments of later calls are ignored.
     */
    public static AppRegistration sharedInstance(String appToken, Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AppRegistration(appToken, context);
            sharedInstance.appToken = appToken;
        }
        return sharedInstance;
    }

    private AppRegistration(String appToken, Context context){
        // The package name is prepended to the static action names, so other classes that copy
        // these statics must read them only after this constructor has run.
        NOTIFICATION_REG_FINISHED = context.getPackageName()+NOTIFICATION_REG_FINISHED;
        NOTIFICATION_UN_REG_FINISHED = context.getPackageName()+NOTIFICATION_UN_REG_FINISHED;
        this.device = Device.sharedInstance(context);
        this.context = context;
        this.listeners = new ArrayList<>();
        this.sharedPrefs = context.getSharedPreferences(context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
        // Runs before anything reads sharedPrefs, so the copied values are already visible when
        // the constructor continues.
        this.transferValidPrefs(context);

        initializeSettings();
    }

    @SuppressWarnings("deprecation")
    private void transferValidPrefs(Context context){
        String[] keys = {TENANT, TENANT_ID, SHORT_CODE};
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        for (int i = 0; i < keys.length; i++){
            String val = defaults.getString(keys[i], null);
            // Missing or empty defaults are skipped, and a key already present in the private file
            // is never overwritten.
            if (val != null && val.length() > 0){
                if (sharedPrefs.getString(keys[i], null) == null){ //existing values take precedence
                    edit.putString(keys[i], val);
                }
            }
        }
        edit.commit();
    }


    public void beginRegistration(String shortCode){
        beginRegistration(shortCode, null);
    }

    public void beginRegistration(final String shortCode, final String deviceNickName) {
        // The short code is stored on Device before the task starts, so getShortCode inside the
        // task reads this value.
        setShortCode(shortCode);

        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... p) {
                // regLock is static, so concurrent registration tasks run one at a time; the
                // unregister and silent-enroll tasks do not take it.
                synchronized (regLock) {
                    String udid = Device.getDeviceId(context);
                    Log.i(TAG,"Registering With Code: "+shortCode+" UDID: "+udid );
                    String response = "";
                    try {
                        // getTenant returns an empty string when the lookup reply contains an
                        // enrollment invite, after storing that tenant. Otherwise it returns the
                        // raw reply; in that case the PUT is skipped and needsReg is cleared
                        // directly.
                        response = getTenant(udid, device);
                        if (response.equals("")) {
                            if (deviceNickName != null) {
                                device.setNickName(deviceNickName);
                            }
                            response = registerApp(udid, appToken,getTenantHandle(), getShortCode(), device);
                            Log.i(TAG, "RegisterApp Response: "+response );
                            JSONObject data = new JSONObject(response);
                            String status = data.optString(KEY_STATUS);
                            data.optJSONObject(KEY_PAYLOAD);
                            // needsReg stays true unless the PUT reply has the status
                            // "registered". Any other reply is still broadcast as the result.
                            if (status != null && status.equals(KEY_REGISTERED)) {
                                setNeedsReg(false);
                            }
                        } else {
                            setNeedsReg(false);
                        }
                        return response;
                    } catch (Exception e) {
                        Log.e(TAG,"Error registering", e);
                        unregister();
                        return "FAILED";
                    }
                }
            }

            @Override
            protected void onPostExecute(String response) {
                // Runs on the main thread after doInBackground returns, with either the reply or
                // "FAILED".
                sendNotification(NOTIFICATION_REG_FINISHED, response);
            }
        };
        task.execute();
    }

    public void beginUnregistering(){
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Unlike registration, this reads the id through the Device instance method and
                // takes no lock.
                String udid = device.deviceId(context);
                Log.i(TAG,"Un-Registering With Code: "+shortCode+" UDID: "+udid );
                String response = "";
                try {
                    // The DELETE must run before local clearing, because it sends the tenant id
                    // read through getTenantId. Local state is cleared whether or not the server
                    // call succeeds.
                    response = unregister(udid);
                    unregister();
                    return response;
                } catch (Exception e) {
                    Log.e(TAG,"Error un-registering", e);
                    unregister();
                    return "FAILED";
                }
            }
            @Override
            protected void onPostExecute(String response) {
                sendNotification(NOTIFICATION_UN_REG_FINISHED, response);
            }
        };
        task.execute();
    }

    public void beginSilentEnrollWithTenantId(final String id){
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String udid = device.deviceId(context);
                Log.i(TAG,"Registering With Code: "+shortCode+" UDID: "+udid );
                String response = "";
                try {
                    // The tenant id comes straight from the caller, so there is no short-code
                    // lookup and no stored short code is involved.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", appToken);
                    params.put("UDID", udid);
                    params.put("tenantid", id);
                    response = sendMessage(ENDPOINT_REGISTRATION, "PUT", params, device.getDevice().toString());
                    JSONObject data = new JSONObject(response);
                    String status = data.optString(KEY_STATUS);
                    JSONObject payload = data.optJSONObject(KEY_PAYLOAD);
                    if (status != null && status.equals(KEY_REGISTERED)) {
                        // On success the tenant is read from the reply's payload object. Otherwise
                        // local state is left as it was, and the raw reply is still broadcast.
                        setTenant(payload);
                        setNeedsReg(false);
                    }
                    return response;
                } catch (Exception e) {
                    Log.e(TAG,"Error registering", e);
                    unregister();
                    return "FAILED";
                }
            }
            @Override
            protected void onPostExecute(String response) {
                sendNotification(NOTIFICATION_REG_FINISHED, response);
            }
        };
        task.execute();
    }


    /**
     * Sends the short code and UDID as a GET. The raw reply is recorded on Device before parsing,
     * so its details are kept even when it has no invite.
     */
    private String getTenant(String udid, Device device) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("shortCode", getShortCode());
        params.put("UDID", udid);
        String response = sendMessage(ENDPOINT_REGISTRATION, "GET", params, null);
        device.addRegistrationDetails(response);
        JSONObject data = new JSONObject(response);
        if (data.has(KEY_ENROLL)) {
            JSONObject enroll = data.optJSONObject(KEY_ENROLL);
            setTenant(enroll);
            return "";
        } else {
            return response;
        }
    }

    private String registerApp(String udid, String appToken, String tenantHandle, String shortCode, Device device) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", appToken);
        params.put("UDID", udid);
        params.put("tenant", tenantHandle);
        params.put("shortCode", shortCode);
        return sendMessage(ENDPOINT_REGISTRATION, "PUT", params, device.getDevice().toString());
    }

    /**
     * Local reset only: it blanks the invitation code and tenant values on both this object and
     * Device, and leaves needsReg untouched.
     */
    private void unregister(){
        setShortCode("");
        setTenant(null);

    }

    public void sendNotification(String name, String response) {
        Intent i = new Intent();
        i.setAction(name);
        // Setting the package limits delivery to this app's own receivers.
        i.setPackage(context.getPackageName());
        i.putExtra(NOTIFICATION_MESSAGE, response);
        context.sendBroadcast(i);
    }

    public String sendMessage(String endPoint, String method, HashMap<String, String> params, String body) throws Exception {
        return sendMessage(endPoint, method, params, null, body);
    }

    public String sendMessage(String endPoint, String method, HashMap<String, String> params, HashMap<String, String> headers, String body) throws Exception {
        // getUrl returns an empty string when no base URL was stored; the request URL is then just
        // the endpoint path.
        return HttpRequest.sendRequest(getUrl()+endPoint, method, headers, params, body);
    }

    public boolean needsReg(){
        // Defaults to true, so a fresh install needs registration until a "registered" reply or an
        // existing-device lookup clears the flag.
        return sharedPrefs.getBoolean(NEEDSREG, true);
    }

    private void setNeedsReg(boolean need){
        sharedPrefs.edit().putBoolean(NEEDSREG, need).commit();
    }


    public String getTenantHandle(){
        // An empty cached value is looked up again from Device on every call, so values blanked by
        // setTenant(null) keep being re-read.
        if(tenantHandle == null ||(tenantHandle != null && tenantHandle.equals("") )){
            tenantHandle = this.device.getTenantHandle();
        }
        return tenantHandle;
    }
    public String getTenantId(){
        if(tenantId == null ||(tenantId != null && tenantId.equals("") )){
            tenantId = this.device.getTenantId();
        }
        return tenantId;
    }
    /**
     * null blanks both tenant values. Otherwise, keys missing from the JSON become empty strings
     * through optString. Device and the fields are always updated together, and Device is saved
     * each time.
     */
    private void setTenant(JSONObject tenant){
        if (tenant == null){
            device.addProperty(KEY_TENANT_HANDLE, "");
            device.addProperty(KEY_TENANT_ID, "");
            this.tenantHandle = "";
            this.tenantId = "";
        }else{
            device.addProperty(KEY_TENANT_HANDLE, tenant.optString(KEY_TENANT_HANDLE));
            device.addProperty(KEY_TENANT_ID, tenant.optString(KEY_TENANT_ID));
            this.tenantHandle = tenant.optString(KEY_TENANT_HANDLE);
            this.tenantId = tenant.optString(KEY_TENANT_ID);
        }
        device.save();
    }

    public String getShortCode(){
        // Only null triggers the Device lookup; an empty short code set by unregister stays
        // cached.
        if(shortCode== null){
            shortCode= this.device.getInviteCode();
        }
        return shortCode;
    }
    private void setShortCode(String code){
        device.addProperty("invitationcode",code);
        device.save();
        shortCode = code;
    }

    public String getAppToken(){
        return this.appToken;
    }

    private void initializeSettings(){
        // The flag is written once on first run; nothing in this class reads it back.
        if(!sharedPrefs.getBoolean(INITIALIZE, false)){
            sharedPrefs.edit().putBoolean(INITIALIZE, true).commit();
        }
    }

    public boolean isRegistered(){
        return device.isRegistered();
    }
    public String getUrl(){
        return sharedPrefs.getString("baseurl","");

    }
    public void addNotificationListener(NotificationListener listener){
        synchronized (listeners){
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }
    public void removeNotificationListener(NotificationListener listener){
        synchronized (listeners){
            listeners.remove(listener);
        }
    }
    /**
     * Listeners are called while the list's lock is held. Those asking to be removed are collected
     * and dropped after the loop, so the iteration over the list is not disturbed.
     */
    public void notifyListeners(JSONObject notification){
        synchronized (listeners){
            ArrayList<NotificationListener> remove = new ArrayList<>();
            for(NotificationListener i: listeners){
                i.receivedNotification(notification);
                if(i.shouldRemoveListener()){
                    remove.add(i);
                }
            }
            if(remove.size()>0){
                listeners.removeAll(remove);
            }
        }
    }

    /**
     * Sends the DELETE and sets needsReg back to true once the call returns without throwing. The
     * caller is responsible for clearing local tenant state.
     */
    private String unregister(String udid) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", this.appToken);
        params.put("UDID", udid);
        params.put("tenantid", getTenantId());
        String response = sendMessage(ENDPOINT_REGISTRATION, "DELETE", params, this.device.getDevice().toString());
        setNeedsReg(true);
        return response;
    }

}
