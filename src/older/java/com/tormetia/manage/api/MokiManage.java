/*
 * Public entry point that wires registration, remote settings, monitoring through AEManager,
 * alerts and device data behind one process-wide instance. sharedInstance builds that instance
 * once. The constructor stores the base URL and flags in the preferences file that AppRegistration
 * reads, creates AppRegistration, and then registers the receivers. When the registration-finished
 * broadcast arrives, regReciever starts settings sync, monitoring, alerts, the settings modifier
 * and push registration. An unregistration broadcast restarts registration when a tenant switch is
 * pending. The typed getters read the "Values" object of the current settings.
 */
package com.tormetia.manage.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.aem.AEManager;
import com.tormetia.aem.data.model.PeripheralManager;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.ASMReceiver;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.ScreenShotUtil;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.alerts.AlertManager;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;
import com.tormetia.manage.api.security.SecurityScan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the API.
 */

public class MokiManage {

    /**
     * volatile so the unlocked first check in sharedInstance sees a fully built instance.
     */
    private static volatile MokiManage instance;

    private String apiKey;
    private final String URL_PROD_BASE = "https://api-prod.example";
    private final String URL_STAGE_BASE = "https://api-stage.example";

    private boolean enableASM;
    private boolean enableAEM;

    private Context context;

    private static final Object lock = new Object();

    private AppRegistration appRegistration;
    private MokiASM mokiASM;
    private AlertManager alertManager;

    /**
     * Set by registerDeviceToANewTenant and cleared when the next registration completes. While it
     * is true, further switch requests are ignored.
     */
    private boolean registringToANewTenant = false;
    private String registringToANewTenantShortCode = null;

    private ISettingsSchemaModifier settingsSchemaModifier;

    private LocationInfo locationInfo;
    private SignalStrengthInfo signalStrengthInfo;

    /**
     * Not final: prependPackageNamesToConstants prefixes it with the package name, and
     * unregReciever compares incoming actions against the prefixed value.
     */
    private static String COM_MOKI_MANAGE_API_UNREGISTER = "com.tormetia.manage.api.unregister";

    public static String SETTINGS_PUSH_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PUSH_FINISHED;
    public static String SETTINGS_PULL_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PULL_FINISHED;
    /**
     * Copies taken when the class loads can be older than AppRegistration's package prefixing, so
     * prependPackageNamesToConstants copies them again after AppRegistration has been created.
     */
    public static String REGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_REG_FINISHED;
    public static String UNREGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_UN_REG_FINISHED;
    public static String REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION =
            "com.tormetia.mobility.MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION";

    public static final String SCREEN_SHOT_INTENT = "com.tormetia.screenshot";
    public static final String NOTIFICATION_COMPLETED_MESSAGE = "message";
    public static final String INVITATION_CODE = "invitation_code";
    
    ASMReceiver asmReciever = new ASMReceiver();

    BroadcastReceiver regReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REGISTRATION_COMPLETED_NOTIFICATION)) {
                String result = intent.getStringExtra(NOTIFICATION_COMPLETED_MESSAGE);
                Log.i("RegReciever", result);

                // handleASM must run before handleRegisteringToANewTenant, because it passes the
                // still-set tenant-switch flag to syncSettings. Monitoring is started with
                // isEnrollment true here.
                handleASM(context, enableASM);
                handleAEM(context, enableAEM, true);
                handleRegisteringToANewTenant();

                alertManager = AlertManager.instance(context, appRegistration.getTenantHandle(),
                        Device.getDeviceId(context));
                runModification();
                registerGCM(context);

            } else if (intent.getAction().equals(UNREGISTRATION_COMPLETED_NOTIFICATION)) {
                // Second step of a tenant switch: once the old registration is removed, register
                // again with the saved short code.
                if (registringToANewTenant) {
                    registerDevice(registringToANewTenantShortCode);
                }
            }
        }

        // Clears the switch flag and announces completion, using the context stored at
        // construction.
        private void handleRegisteringToANewTenant() {
            if (registringToANewTenant) {
                registringToANewTenant = false;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION);
                context.sendBroadcast(broadcastIntent);
            }
        }

        private void registerGCM(Context context) {
            try {
                C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");

            } catch (RuntimeException e) {
                Log.e("reg receiver",e.getMessage(),e);            }
        }
    };

    private BroadcastReceiver GCMRegFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MokiManage", "gcmRegFinished");
            // Starts monitoring and sends a status update once push registration is done, then
            // unregisters itself, so later events of this kind are not handled.
            AEManager.run(context, appRegistration.getTenantHandle(),
                    Device.getDeviceId(context), true);
            AEManager.updateStatus(context, appRegistration.getTenantHandle(),
                    Device.getDeviceId(context));

            context.unregisterReceiver(GCMRegFinishedReceiver);
        }
    };

    BroadcastReceiver unregReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(COM_MOKI_MANAGE_API_UNREGISTER)) {
                unregisterDevice();
            }
        }
    };

    private MokiManage(String apiKey, Context context, boolean enableASM, boolean enableAEM,
                       boolean useStaging) throws RuntimeException {
        this.enableAEM = enableAEM;
        this.enableASM = enableASM;
        this.apiKey = apiKey;
        this.context = context;

        locationInfo = LocationInfo.getInstance(context);
        signalStrengthInfo = SignalStrengthInfo.getInstance(context);

        // Writes "baseurl" to the same preferences file that AppRegistration.getUrl reads on every
        // request.
        handleBaseURL(apiKey, context, enableASM, enableAEM, useStaging);

        appRegistration = AppRegistration.sharedInstance(this.apiKey, context);

        handleASM(context, enableASM);
        handleAEM(context, enableAEM, false);
        handleAlertManager(context);
        // Must follow AppRegistration.sharedInstance, so the copied notification names carry the
        // package prefix. Must precede registerReceivers, so the intent filters use the prefixed
        // names.
        prependPackageNamesToConstants(context);
        registerReceivers(context);

        // Replaces the default uncaught-exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
    }

    private void handleAlertManager(Context context) {
        if (isRegistered()) {
            alertManager = AlertManager.instance(context, appRegistration.getTenantHandle(),
                    Device.getDeviceId(context));
        }
    }

    private void handleBaseURL(String apiKey, Context context, boolean enableASM,
                               boolean enableAEM, boolean useStaging) {

        Log.i("MokiManage", "baseurl is " + context.getSharedPreferences(
                context.getPackageName() + "mokimanage", 0).getString("baseurl", ""));
        SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (useStaging)
        {
            // With staging, a previously stored base URL is kept and the staging URL is only the
            // default; production always overwrites the stored value.
            String url = prefs.getString("baseurl", URL_STAGE_BASE);
            editor.putString("baseurl", url);
        }else{
            editor.putString("baseurl", URL_PROD_BASE);
        }
        editor.putString("apiKey", apiKey).putBoolean("enableAEM",
                enableAEM).putBoolean("enableASM", enableASM).commit();

        Log.i("MokiManage", "baseurl is " + context.getSharedPreferences(
                context.getPackageName() + "mokimanage", 0).getString("baseurl", ""));
    }

    private void handleASM(Context context, boolean enableASM) {

        if (enableASM) {

            mokiASM = MokiASM.sharedInstance(apiKey, context);

            // Settings are synced only when the device is already registered; otherwise
            // regReciever syncs them after registration.
            if (isRegistered()) {
                mokiASM.syncSettings(registringToANewTenant);
            }
        }
    }


    private void handleAEM(Context context, boolean enableAEM, boolean isEnrollment) {

        // isEnrollment is false at startup and true when called from regReciever after
        // registration.
        if (enableAEM && isRegistered()) {

            AEManager.run(context, appRegistration.getTenantHandle(),
                    Device.getDeviceId(context), isEnrollment);
        }
    }

    private void registerReceivers(Context context) {
        context.registerReceiver(regReciever, new IntentFilter(
                REGISTRATION_COMPLETED_NOTIFICATION));
        context.registerReceiver(regReciever, new IntentFilter(
                UNREGISTRATION_COMPLETED_NOTIFICATION));
        context.registerReceiver(unregReciever, new IntentFilter(
                COM_MOKI_MANAGE_API_UNREGISTER));
        context.registerReceiver(asmReciever, new IntentFilter(
                SETTINGS_PULL_COMPLETED_NOTIFICATION));

        IntentFilter intentFilter = new IntentFilter("com.tormetia.gcmRegFinished");
        // With this category, only intents that carry the package name as a category match this
        // filter.
        intentFilter.addCategory(context.getPackageName());
        context.registerReceiver(GCMRegFinishedReceiver, intentFilter);
    }

    @Override
    protected void finalize() throws Throwable {
        context.unregisterReceiver(regReciever);
        context.unregisterReceiver(unregReciever);
        context.unregisterReceiver(asmReciever);
        super.finalize();
    }

    private void prependPackageNamesToConstants(Context context) {
        COM_MOKI_MANAGE_API_UNREGISTER = context.getPackageName() +
                COM_MOKI_MANAGE_API_UNREGISTER;

        SETTINGS_PUSH_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PUSH_FINISHED;
        SETTINGS_PULL_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PULL_FINISHED;
        REGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_REG_FINISHED;
        UNREGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_UN_REG_FINISHED;
        // The prefix is applied to the literal, not to the current value, so repeated calls do not
        // stack prefixes.
        REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION = context.getPackageName() +
                "com.tormetia.mobility.MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION";
    }
    
    /**
     * This method will return the the MokiManage, if the object is null, then a new instance
 will be constructed, other wise it will return the previous instance
 *
     * @param apiKey  a alpha-numeric string which identifies the 3rd party developer and uniquely
              identifies his application
     * @param context
     * @return MokiManage
     */
    public static MokiManage sharedInstance(String apiKey, Context context,
                                            boolean enableASM, boolean enableAEM)
            throws RuntimeException {

        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    boolean staging;
                    try
                    {
                        // Only whether the asset opens matters; any exception, including a missing
                        // asset, selects production.
                        context.getAssets().open("use_staging").close();
                        staging = true;
                    }
                    catch(Exception e)
                    {
                        staging = false;
                    }
                    instance = new MokiManage(apiKey, context, enableASM, enableAEM, staging);
                }
            }
        }
        return instance;
    }

    /**
     * This method will return the the MokiManage, you have to use
 {@link #sharedInstance(String, Context, boolean, boolean)} before using this method to construct the object
 *
     * @return
     */
    public static MokiManage sharedInstance() {
        return instance;
    }

    /**
     * @return SecurityScan
     */
    public SecurityScan getSecurityScan() {

        com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
        com.tormetia.aem.data.model.Log.DeviceStatus status = log.getDeviceStatus();

        // The jailbreak flag is stored as text and parsed, so any value other than "true" in any
        // letter case, or null, reads as false.
        return new SecurityScan(Boolean.parseBoolean(status.isJailBroken()),
                status.isDiscEncryptionEnabled(), status.isPasswordEnabled(),
                status.isNonMarketAppsEnabled(), status.isUsbDebuggingEnabled(),
                status.isNFCEnabled(), PeripheralManager.getPeripherals(context),
                status.getWifiSecurityLevel());
    }

    /**
     * Sends an already registered alert to the server
     *
     * @param alertIds register alert ids
     */
    public void sendAlerts(String ... alertIds){

        // Alerts are dropped silently when no AlertManager exists, which is the case until the
        // device is registered.
        if(alertManager != null){
            alertManager.sendAlerts(alertIds);
        }
    }

    /**
     * Sends a alert to server which is not registered, if the alert was previously registered it
 will send an update command
     *
     * @param alertId         the alert id
     * @param optionalMessage optional message which can be sent with alert
     */
    public void sendAlert(String alertId, String optionalMessage){

        if(alertManager != null){
            alertManager.sendAlert(alertId, optionalMessage);

        }
    }

    /**
     * Clears an active alert form server
     *
     * @param alertIds alert-ids which need to be cleared
     */
    public void clearAlerts(final String ... alertIds){

        if(alertManager != null){
            alertManager.clearAlerts(alertIds);
        }
    }

    public void addTags(final JSONArray tags) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The network call runs off the main thread; errors are only printed.
                addTagsSync(tags);
                return null;
            }
        }.execute();
    }

    public void addTagsSync(JSONArray tags) {
        Device device = Device.sharedInstance(context);
        boolean registered = isRegistered();
        // Tags are sent only when registered; otherwise nothing is stored or queued.
        if (registered) {
            try {
                AEMHttpService.addTags(tags, device.getTenantHandle(), device.deviceId(context), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setMetaData(final JSONObject metaData) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                setMetaDataSync(metaData);
                return null;
            }
        }.execute();
    }

    public void setMetaDataSync(JSONObject metaData) {
        Device device = Device.sharedInstance(context);

        // Metadata is saved locally first, so getMetaData returns it even when the device is
        // unregistered or the upload fails.
        device.setMetaData(metaData.toString());
        device.save();

        boolean registered = isRegistered();
        if (registered) {
            try {
                AEMHttpService.putMetaData(metaData.toString(), device.getTenantHandle(), device.deviceId(context), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getMetaData() {
        Device device = Device.sharedInstance(context);
        String data = device.getMetaData();
        JSONObject metaData = null;
        // Returns null when the stored data is missing, empty or not valid JSON.
        if (data != null && data.length() > 0) {
            try {
                metaData = new JSONObject(data);
            } catch (JSONException ignore) {
            }
        }

        return metaData;
    }

    /**
     * This interface can be used to modify the settings and the schema before its
 rendered
     */

    public interface ISettingsSchemaModifier {

        /**
         * Called with the current settings
         *
         * @param settings
         * @return
         */
        public JSONObject modifySettings(JSONObject settings);

        /**
         * Called with the current schema
         *
         * @param schema
         * @return
         */
        public JSONObject modifySchema(JSONObject schema);
    }

    /**
     * This method will set the settings modifier
     *
     * @param settingsSchemaModifier
     */
    public void setSettingsSchemaModifier(ISettingsSchemaModifier settingsSchemaModifier) {
        this.settingsSchemaModifier = settingsSchemaModifier;
        runModification();
    }

    private void runModification() {

        // Does nothing until a modifier is set, settings support is enabled and the device is
        // registered. regReciever calls it again after registration.
        if (settingsSchemaModifier != null && mokiASM != null && isRegistered()) {

            new AsyncTask<Void, Void, JSONObject[]>() {

                @Override
                protected JSONObject[] doInBackground(Void... params) {

                    // Both modifier callbacks run on the background thread. Their results are
                    // handed to mokiASM on the main thread, schema first and settings second.
                    JSONObject schema = settingsSchemaModifier.modifySchema(
                            mokiASM.getSchema());
                    JSONObject setting = settingsSchemaModifier.modifySettings(
                            mokiASM.getSettings());

                    return new JSONObject[]{schema, setting};
                }

                @Override
                protected void onPostExecute(JSONObject[] result) {
                    mokiASM.modifySchema(result[0], result[1]);
                }
            }.execute();
        }
    }

    /**
     * Registers a device to the tenant which matches the short code
     *
     * @param shortCode
     */
    public void registerDevice(String shortCode) {
        registerDevice(shortCode, null);
    }

    /**
     * Registers a device to the tenant which matches the short code, with an
     * optional device nickname.
     *
     * @param shortCode
     * @param deviceNickname
     */
    public void registerDevice(String shortCode, String deviceNickname) {
        // Completion arrives later as the registration-finished broadcast, which regReciever
        // handles.
        appRegistration.beginRegistration(shortCode, deviceNickname);
    }

    public void silentlyRegisterDevice(String tenantId){
        // Enrolls directly by tenant id without a short-code lookup; completion arrives as the
        // same registration-finished broadcast.
        appRegistration.beginSilentEnrollWithTenantId(tenantId);
    }

    /**
     * Unregisters device from the currently registered tenant
     */
    public void unregisterDevice() {
        appRegistration.beginUnregistering();
    }

    /**
     * Registers a device to a new tenant which matches the shortCode
     *
     * @param shortCode
     */
    public void registerDeviceToANewTenant(String shortCode) {
        // Only one switch runs at a time; calls made while one is pending are ignored, along with
        // their short codes. The flow is to unregister first, then register with the saved code
        // when the unregistration broadcast arrives.
        if (!registringToANewTenant) {
            registringToANewTenantShortCode = shortCode;
            registringToANewTenant = true;
            unregisterDevice();
        }
    }

    /**
     * Returns the state of registration
     *
     * @return true if registered and false other wise
     */
    public boolean isRegistered() {
        return appRegistration.isRegistered();
    }

    /**
     * This method will push the modified settings to the tenant
     */
    public void saveSettings() {
        // Does nothing when settings support was not enabled.
        if (mokiASM != null)
            mokiASM.pushSettings(null);
    }

    /**
     * This method will push passed settings to the tenant
     *
     * @param settings
     */
    public void saveSettings(JSONObject settings) {
        if (mokiASM != null)
            mokiASM.pushSettings(settings);
    }

    /**
     * This method will return the current set of settings for the device
     *
     * @return
     */
    public JSONObject getSettings() {
        if (mokiASM == null)
            return null;
        return mokiASM.getSettings();
    }

    /**
     * @return api key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * @return device name
     */
    public String getDeviceName() {
        return Device.sharedInstance(context).getDeviceName();
    }

    /**
     * @return Tenant handle
     */
    public String getTenantHandle() {
        return appRegistration.getTenantHandle();
    }

    /**
     * @return Tenant id
     */
    public String getTenantId() {
        return appRegistration.getTenantId();
    }

    /**
     * @return invite code
     */
    public String getInviteCode() {
        return Device.sharedInstance(context).getInviteCode();
    }

    /**
     * Takes a screen shot of the window
     *
     * @param window
     * @param context
     */
    public static void takeScreenShot(Window window, Context context) {
        ScreenShotUtil.takeScreenShot(window, context);
    }

    private JSONObject getValues() {
        JSONObject settings = mokiASM.getSettings();
        return settings.optJSONObject(ASM_KEY_Values);
    }


    private Object valueForKey(String key) {
        // Throws NullPointerException when settings support is off, because mokiASM is null, or
        // when the settings have no "Values" object.
        JSONObject values = getValues();
        return values.opt(key);
    }

    /**
     * @param key The specified key in the tenant settings for which you would like to pull the value
     * @return boolean value
     * @throws NullPointerException when the key has no value
     */

    public boolean boolForKey(String key) throws NullPointerException {
        // A missing key yields null, and unboxing it throws NullPointerException; a value of
        // another type throws ClassCastException.
        return (Boolean) valueForKey(key);
    }

    /**
     * The specified key in the tenant setting will be checked and its numeric value is
     * returned as a float.
     * <ul>
     * <strong>Note: If the value or data type is wrong it will raise a runtime exception</strong>
     * </ul>
     *
     * @param key
     * @return
     * @throws NullPointerException
     */
    public float numberForKey(String key) throws NullPointerException {
        // Any JSON number is accepted, so an integer 3 returns 3.0f; numeric strings are not
        // converted and throw ClassCastException.
        return ((Number) valueForKey(key)).floatValue();
    }

    /**
     * The specified key in the tenant setting will be checked for value
     * <ul>
     * <strong>Note: If the value or data type is wrong it will raise a runtime exception</strong>
     * </ul>
     *
     * @param key
     * @return
     */
    public String stringForKey(String key) {
        // Returns null for a missing key.
        return (String) valueForKey(key);
    }

    /**
     * The specified key in the tenant setting will be checked for a array type.
     * <ul>
     * <strong>Note: If the value or data type is wrong it will raise a runtime exception</strong>
     * </ul>
     *
     * @param key
     * @return
     */
    public JSONArray arrayForKey(String key) {
        return (JSONArray) valueForKey(key);
    }

    // Settings keys
    public static final String ASM_KEY_Type = "Type";
    public static final String ASM_KEY_Title = "Title";
    public static final String ASM_KEY_Value = "Value";
    public static final String ASM_KEY_Values = "Values";
    public static final String ASM_KEY_Key = "Key";
    public static final String ASM_KEY_Class = "Class";
    public static final String ASM_KEY_Options = "Options";
    public static final String ASM_KEY_SelectedTab = "SelectedTab";
    public static final String ASM_KEY_Tabs = "Tabs";
    public static final String ASM_KEY_Settings = "Settings";
    public static final String ASM_KEY_Version = "Version";
    public static final String ASM_KEY_ItemTemplate = "ItemTemplate";
    public static final String ASM_KEY_Items = "Items";
    public static final String ASM_KEY_Groups = "Groups";

    // Setting classes
    public static final String ASM_CLASS_Single = "Single";
    public static final String ASM_CLASS_Multiple = "Multiple";
    public static final String ASM_CLASS_Password= "Password";
    public static final String ASM_CLASS_Color = "Color";
    public static final String ASM_CLASS_Content = "Content";
    public static final String ASM_CLASS_Int = "Int";
    public static final String ASM_CLASS_Float = "Float";
    public static final String ASM_CLASS_HideInApp = "HideInApp";
    public static final String ASM_CLASS_HideInWeb = "HideInWeb";
    public static final String ASM_CLASS_HideInBoth = "HideInBoth";

    // Schema element types
    public static final String ASM_ComboBox = "ComboBox";
    public static final String ASM_TabPane = "TabPane";
    public static final String ASM_Pane = "Pane";
    public static final String ASM_List = "List";
    public static final String ASM_Group = "Group";
    public static final String ASM_Header = "Header";
    public static final String ASM_TextField = "TextField";
    public static final String ASM_ToggleSwitch = "ToggleSwitch";

}
