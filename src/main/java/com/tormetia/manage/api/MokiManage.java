/*
 * Holds the process-wide MokiManage singleton, which ties together device registration
 * (AppRegistration), settings sync (MokiASM), monitoring (AEManager and its alarms), compliance
 * scheduling and alerts. The constructor reads a staging switch from assets and stores the base
 * url and flags in package-prefixed shared preferences. It then starts each subsystem only if the
 * device is already registered, and registers broadcast receivers. The registration-complete
 * broadcast repeats that setup and then starts GCM registration, whose completion broadcast starts
 * AEM. Registering to a new tenant is a chain: unregister, then register with the saved short code
 * when the unregister broadcast arrives.
 */
package com.tormetia.manage.api;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.view.Window;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.aem.AEManager;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.PeripheralManager;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.SecurityInfo;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.ASMReceiver;
import com.tormetia.aem.receivers.ComplianceAlarmReceiver;
import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.ScreenShotUploader;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.constant.Constants;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.asm.MokiASM;
import com.tormetia.follow.me.FollowMeDialog;
import com.tormetia.follow.me.models.FollowMeSession;
import com.tormetia.manage.api.alerts.AlertManager;
import com.tormetia.manage.api.compliance.ComplianceManager;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;
import com.tormetia.manage.api.network.NetworkManager;
import com.tormetia.network.diagnostics.Diagnostics;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.report.NetworkDiagnosticsReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class and central point to manage your mobile fleet's devices. The
 * singleton is established during app start-up, and a subsequent
 * MokiManage.sharedInstance() must be made to retrieve the singleton.
 * Registering the device is the one mandatory call that must be made to enable
 * the management services on the device.
 *
 * From sending alerts to leveraging the settings push service for
 * remote update of your app's settings and settings schema, all interactions with Moki
 * Manage Services begin with MokiManage.
 */
public class MokiManage {

    /**
     * The context given at first creation, kept for the singleton's lifetime and used for
     * preferences, receivers and every subsystem call.
     */
    private Context context;
    /**
     * volatile so the unlocked first check in sharedInstance sees a fully built object.
     */
    private static volatile MokiManage instance;
    private String apiKey;
    /**
     * Created in the constructor before any isRegistered call, since every registration check goes
     * through it.
     */
    private AppRegistration appRegistration;
    /**
     * Stays null when ASM is disabled: settings saves then do nothing, getSettings returns null,
     * and the typed ...ForKey getters throw NullPointerException.
     */
    private MokiASM mokiASM;

    /**
     * Fixed at creation; arguments to later sharedInstance calls do not change them.
     */
    private boolean enableAEM;
    private boolean enableASM;
    private boolean enableCompliance;

    /**
     * Null until the device is registered; send and clear calls are dropped while it is null.
     */
    private AlertManager alertManager;
    private ISettingsSchemaModifier settingsSchemaModifier;

    private LocationInfo locationInfo;
    private SignalStrengthInfo signalStrengthInfo;

    private Diagnostics diagnostics;
    /**
     * Set only by the Follow Me methods, and null before any of them is called.
     */
    private Activity currentActivity;

    /**
     * True only when the app ships a use_staging asset.
     */
    private boolean staging;
    private String tenantAppId;

    /**
     * Production Base URL. Staging Base URL
     */

    private final String URL_PROD_BASE = "https://manage-prod.example";
    private final String URL_STAGE_BASE = "https://manage-stage.example";

    /**
     * Guards creation of the instance only; other methods take no lock.
     */
    private static final Object lock = new Object();

    /**
     * Set by registerDeviceToANewTenant and cleared when the next registration completes. While it
     * is set, an unregistration broadcast starts registration with the saved short code, and
     * settings sync is told of the tenant change.
     */
    private boolean registringToANewTenant = false;
    private String registringToANewTenantShortCode = null;

    /**
     * In-memory copy of the paused state; the constructor always stores false under PAUSED, so a
     * new instance starts unpaused.
     */
    private boolean paused = false;
    /**
     * Preference key under which the paused state is stored.
     */
    private static final String PAUSED = "cleanedUp";

    /**
     * Suffix joined to the package name to name the preference file; e.g. package a.b uses
     * a.bmokimanage.
     */
    private static final String MOKIMANAGE = "mokimanage";

    /**
     * Interface to enable easy modification of the settings schema and the
     * settings that were pulled down. Once set and the device is registered,
     * both the schema and the settings are passed through the modifier.
     */
    public interface ISettingsSchemaModifier {
        /**
         * Receives the current schema from MokiASM; its result is passed on to
         * MokiASM.modifySchema.
         */
        public JSONObject modifySchema(JSONObject schema);

        /**
         * Receives the current settings and returns the ones stored with the modified schema.
         */
        public JSONObject modifySettings(JSONObject settings);
    }

    /**
     * Interface on which network reports can be received.
     */
    public interface INetworkReportCallback {

        /**
         * Single report
         *
         * @param report
         */
        void reportReceived(NetworkCheck report);

        /**
         * Advanced report
         *
         * @param reports
         */
        void reportReceived(ArrayList<NetworkCheck> reports);
    }

    /**
     * Handed to ComplianceManager.getComplianceReport, which delivers the report through it.
     */
    public interface IComplianceReportCallback {

        void reportReceived(ComplianceReport report);
    }

    /**
     * Not final: prependPackageNamesToConstants puts the package name in front during
     * construction. The unregister receiver and MDMAction's removeprofile both use that prefixed
     * name.
     */
    private static String COM_MOKI_MANAGE_API_UNREGISTER = "com.tormetia.manage.api.unregister";
    /**
     * These four are reassigned to the same MokiASM and AppRegistration values during
     * construction.
     */
    public static String SETTINGS_PUSH_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PUSH_FINISHED;
    public static String SETTINGS_PULL_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PULL_FINISHED;
    public static String REGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_REG_FINISHED;
    public static String UNREGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_UN_REG_FINISHED;
    /**
     * Gets the package name in front during construction, so listeners should read it after the
     * instance exists.
     */
    public static String REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION = "com.tormetia.mobility.MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION";

    /**
     * The SCREEN_SHOT_INTENT is sent when a screenshot of the device should be
     * taken. It is up to each app to act on this request.
     */
    public static final String SCREEN_SHOT_INTENT = "com.tormetia.screenshot";

    /**
     * FOLLOW_ME_INTENT is sent when a Follow Me session should be started.
     */
    public static final String FOLLOW_ME_INTENT = "com.tormetia.followme";

    /**
     * The CUSTOM_ACTION_INTENT as part of the bundle provides a text message
     * that represents what should be displayed to the user. The
     * CUSTOM_ACTION_MESSAGE is the key of that text message.
     */
    public static final String CUSTOM_ACTION_INTENT = "com.tormetia.customaction";
    public static final String CUSTOM_ACTION_MESSAGE = "customActionMessage";

    /*
     * Notification Key Messages
     */
    public static final String NOTIFICATION_COMPLETED_MESSAGE = "message";
    public static final String INVITATION_CODE = "invitation_code";

    /**
     * Registered for SETTINGS_PULL_COMPLETED_NOTIFICATION.
     */
    ASMReceiver asmReciever = new ASMReceiver();

    /**
     * BroadcastReceiver for registration and unregistration completion. After
     * registration the subsystems are set up; after unregistration a pending
     * registration to a new tenant is started.
     */
    BroadcastReceiver regReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both completion notifications reach this receiver through separate filters and are
            // told apart by action.
            if (intent.getAction().equals(REGISTRATION_COMPLETED_NOTIFICATION)) {

                String result = intent.getStringExtra(NOTIFICATION_COMPLETED_MESSAGE);
                Log.i("RegReciever", result);

                // The new-tenant flag is cleared only after ASM setup, so syncSettings still
                // receives true for a tenant change.
                setUpASMAndSyncIfRegistered(context, enableASM);
                // isEnrollment is true here and false at start-up.
                setUpAEMIfRegistered(context, enableAEM, true);
                setUpComplianceIfRegistered(context);
                handleRegisteringToANewTenant();

                // register alert manager
                alertManager = AlertManager.instance(context, appRegistration.getTenantHandle(),
                        Device.getDeviceId(context));
                // Runs a modifier that was set before registration, now that isRegistered holds.
                runModification();

                // Last step; GCMRegFinishedReceiver handles the broadcast that follows this
                // registration.
                registerGCM(context);

            } else if (intent.getAction().equals(UNREGISTRATION_COMPLETED_NOTIFICATION)) {
                if (registringToANewTenant) {
                    // The flag stays set, so the coming registration broadcast also sends the
                    // new-tenant notification.
                    registerDevice(registringToANewTenantShortCode);
                }
            }
        }

        // Broadcasts the prefixed completion action through the MokiManage context, not the
        // receiver's argument.
        private void handleRegisteringToANewTenant() {
            if (registringToANewTenant) {
                registringToANewTenant = false;
                Intent completed = new Intent();
                completed.setAction(REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION);
                context.sendBroadcast(completed);
            }
        }

        private void registerGCM(Context context) {
            try {
                // A RuntimeException from GCM registration is logged, so it does not escape
                // onReceive.
                C2DMessaging.register(context, Constants.GCMREG_ID);
            } catch (RuntimeException e) {
                Log.e("reg receiver", e.getMessage(), e);
            }
        }

    };

    /**
     * Starts AEM once GCM registration has finished.
     */
    private BroadcastReceiver GCMRegFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("MokiManage", "gcmRegFinished");

            // start aem for real. The device has been registered.
            AEManager.run(context, appRegistration.getTenantHandle(), Device.getDeviceId(context), true);
            AEManager.updateStatus(context, appRegistration.getTenantHandle(), Device.getDeviceId(context));
            // Unregisters itself after the first broadcast and is registered only at construction,
            // so AEM starts this way once per instance.
            context.unregisterReceiver(this);

        }
    };

    /**
     * BroadcastReceiver that tells this class to unregister.
     */
    BroadcastReceiver unregReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compared with the prefixed name, which matches the filter registered after
            // prefixing.
            if (intent.getAction().equals(MokiManage.COM_MOKI_MANAGE_API_UNREGISTER)) {
                unregisterDevice();
            }
        }
    };

    /**
     * Initializer for the MokiManage singleton given an api key, context,
     * boolean toggles for enabling various subsystems
     *
     * @param apiKey
     * @param context
     * @param enableASM
     * @param enableAEM
     * @throws RuntimeException
     */
    private MokiManage(String apiKey, String tenantAppId, Context context, boolean enableASM,
                       boolean enableAEM, boolean enableCompliance) throws RuntimeException {

        // Production is the default; the asset check below can switch it.
        staging = false;

        // the presence of the "use_staging" asset switches to staging
        try {
            // Opening succeeds only if the asset exists; any exception leaves staging false.
            context.getAssets().open("use_staging").close();
            staging = true;
        } catch (Exception e) {
        }

        this.context = context;

        this.enableAEM = enableAEM;
        this.enableASM = enableASM;
        this.enableCompliance = enableCompliance;

        this.apiKey = apiKey;
        this.tenantAppId = tenantAppId;

        // Preferences are written before registration and the subsystems are set up.
        setUpBaseUrlAndSaveSettings(apiKey, context, enableASM, enableAEM, staging);

        locationInfo = LocationInfo.getInstance(context);
        signalStrengthInfo = SignalStrengthInfo.getInstance(context);

        // Must come before the setUp calls, which check isRegistered through appRegistration.
        appRegistration = AppRegistration.sharedInstance(apiKey, context);
        // Each subsystem starts now only if the device is already registered; otherwise
        // regReciever starts it when registration completes.
        setUpASMAndSyncIfRegistered(context, enableASM);
        setUpAEMIfRegistered(context, enableAEM, false);
        setUpComplianceIfRegistered(context);
        setUpAlertmanagerIfRegistered(context);
        // Prefixing must come before registerReceivers, so the filters use the prefixed action
        // names.
        prependPackageNamesToConstants(context);
        registerReceivers(context);

        // From here on, every thread without its own handler reports uncaught exceptions to
        // CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));

    }

    private void setUpAlertmanagerIfRegistered(Context context) {
        // When unregistered, alertManager is first set in regReciever after registration.
        if (isRegistered()) {
            alertManager = AlertManager.instance(context, appRegistration
                            .getTenantHandle(),
                    Device.getDeviceId(context));
        }
    }

    private void setUpBaseUrlAndSaveSettings(String apiKey, Context context,
                                             boolean enableASM, boolean enableAEM, boolean staging) {
        // set this up in shared preferences
        Log.i("MokiManage",
                "baseurl is "
                        + context.getSharedPreferences(
                        context.getPackageName() + MOKIMANAGE,
                        Context.MODE_PRIVATE).getString("baseurl", ""));
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + MOKIMANAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Staging keeps a base url already stored and falls back to the stage base; production
        // always overwrites it with the production base.
        if (staging) {
            String url = prefs.getString("baseurl", URL_STAGE_BASE);
            editor.putString("baseurl", url);
        } else {
            editor.putString("baseurl", URL_PROD_BASE);
        }

        // commit writes synchronously, and PAUSED is reset to false on every creation.
        editor.putString("apiKey", apiKey).putBoolean("enableAEM", enableAEM)
                .putBoolean("enableASM", enableASM)
                .putBoolean(PAUSED, false)
                .putString("tenantAppId", tenantAppId).commit();

        Log.i("MokiManage",
                "baseurl is "
                        + context.getSharedPreferences(
                        context.getPackageName() + MOKIMANAGE,
                        Context.MODE_PRIVATE).getString("baseurl", ""));
    }

    private void setUpASMAndSyncIfRegistered(Context context, boolean enableASM) {
        if (enableASM) {
            // Created whenever ASM is enabled, registered or not, so runModification and the
            // settings calls can use it; syncing waits for registration.
            mokiASM = MokiASM.sharedInstance(apiKey, context);
            if (isRegistered()) {
                mokiASM.syncSettings(registringToANewTenant);
            }
        }
    }

    private void setUpComplianceIfRegistered(Context context) {
        if (enableCompliance && isRegistered()) {
            ComplianceAlarmReceiver.schedule(context);
        }
    }

    private void setUpAEMIfRegistered(Context context, boolean enableAEM, boolean isEnrollment) {
        if (enableAEM) {
            if (isRegistered()) {
                AEManager.run(context, appRegistration.getTenantHandle(), Device.getDeviceId(context), isEnrollment);
            }
        }
    }

    private void registerReceivers(Context context) {

        // regReciever is registered under two filters, one per completion action.
        context.registerReceiver(regReciever,
                new IntentFilter(REGISTRATION_COMPLETED_NOTIFICATION));
        context.registerReceiver(regReciever,
                new IntentFilter(UNREGISTRATION_COMPLETED_NOTIFICATION));
        context.registerReceiver(unregReciever, new IntentFilter(
                COM_MOKI_MANAGE_API_UNREGISTER));
        context.registerReceiver(
                asmReciever,
                new IntentFilter(
                        SETTINGS_PULL_COMPLETED_NOTIFICATION));

        IntentFilter filter = new IntentFilter("com.tormetia.gcmRegFinished");
        filter.addCategory(context.getPackageName());
        context.registerReceiver(GCMRegFinishedReceiver, filter);


    }

    /**
     * Rewrites static names in place, so it must run only once per process, or the package name
     * would be prefixed twice. The singleton constructor is its only caller.
     */
    private void prependPackageNamesToConstants(Context context) {

        String pkgName = context.getPackageName();

        COM_MOKI_MANAGE_API_UNREGISTER = pkgName
                + COM_MOKI_MANAGE_API_UNREGISTER;

        SETTINGS_PUSH_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PUSH_FINISHED;

        SETTINGS_PULL_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PULL_FINISHED;

        REGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_REG_FINISHED;

        UNREGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_UN_REG_FINISHED;

        REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION = pkgName
                + "com.tormetia.mobility.MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION";
    }

    @Override
    protected void finalize() throws Throwable {
        context.unregisterReceiver(regReciever);
        context.unregisterReceiver(unregReciever);
        context.unregisterReceiver(asmReciever);

        super.finalize();
    }

    /**
     * Lazily creates the singleton on the first call and returns it.
     *
     * @param apiKey
     * @param context
     * @param enableASM
     * @param enableAEM
     * @return
     * @throws RuntimeException
     */
    public static MokiManage sharedInstance(String apiKey, String tenantAppId, Context context,
                                            boolean enableASM, boolean enableAEM, boolean enableCompliance)
            throws RuntimeException {
        // Double-checked: the unlocked test skips locking once the instance exists, and the locked
        // test stops two threads from each building one. Later calls get the first instance
        // whatever they pass; e.g. asking for ASM after a first call without it still gives ASM
        // disabled.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MokiManage(apiKey, tenantAppId, context, enableASM,
                            enableAEM, enableCompliance);
                }
            }
        }
        return instance;
    }

    /**
     * Null until a Follow Me method has stored an activity.
     */
    public Activity getCurrentActivty() {
        return currentActivity;
    }

    /**
     * Gets the network reports for this device through the given callback.
     *
     * @param callback
     */
    public void getNetworkChecks(INetworkReportCallback callback) {
        NetworkManager.getNetworkReports(callback, context);
    }

    public void addHostsToCheck(String... hosts) {
        // Diagnostics is created once and kept, so hosts added here accumulate for
        // getCheckWithHosts.
        initializeDiagnostics();
        diagnostics.addHostsToCheck(hosts);
    }

    public void addHostToCheck(String url, String hostName) {
        initializeDiagnostics();
        diagnostics.addHostToCheck(url, hostName);
    }

    public void getCheckWithHosts(INetworkReportCallback callback,
                                  boolean isAdvancded) {
        initializeDiagnostics();
        // Uses the hosts added earlier, unlike getNetworkCheck, which passes no Diagnostics.
        NetworkManager.postNetworkReports(callback, context, isAdvancded, diagnostics);
    }

    private void initializeDiagnostics() {
        if (diagnostics == null) {
            diagnostics = new Diagnostics(context);
        }
    }

    /**
     *
     * Tells MokiManage that it should send an Advanced Report, or a simple
     * network connectivity report.
     *
     * @param callback
     *            Called with the reply from the server.
     * @param advanced
     *            true or false depending on whether an advanced report
     *            should be sent.
     */
    public void getNetworkCheck(INetworkReportCallback callback,
                                boolean advanced) {
        NetworkManager.postNetworkReports(callback, context, advanced);
    }

    /**
     * Sets the support contact number persistently for the device
     *
     * @param supportnumber
     */
    public void setSupportContactNumber(String supportnumber) {
        Device device = Device.sharedInstance(context);
        device.setContactNumber(supportnumber);
        device.save();
    }

    /**
     * Starts a Follow Me Dialog.
     *
     * @param currentActivity
     *            the calling activity's current activity
     * @param launchIntent
     *            the intent containing the session id.
     */
    public void openFollowMeDialog(Activity currentActivity, Intent launchIntent) {
        // Stored before the dialog shows, so getCurrentActivty returns this activity during the
        // session; the session id comes from the sessionId extra.
        this.currentActivity = currentActivity;
        FollowMeSession.sharedInstance().setSessionId(
                launchIntent.getStringExtra("sessionId"));
        FollowMeDialog dialog = new FollowMeDialog();
        FragmentManager manager = currentActivity
                .getFragmentManager();
        dialog.show(manager, FollowMeDialog.FOLLOW_ME_DIALOG_TAG);
    }

    /**
     *
     * @param currentActivity
     * @param points
     */
    public void reportFollowMeAction(Activity currentActivity,
                                     Point... points) {
        // Keeps the latest activity for getCurrentActivty before the points go to the session.
        this.currentActivity = currentActivity;
        FollowMeSession.sharedInstance().reportCustomImplementation(points);
    }

    /**
     * Reports a new activity so that it may be shown in follow me.
     *
     * @param currentActivity
     */
    public void reportNewFollowMeActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        FollowMeSession.sharedInstance().refreshDecoreView();
    }

    /**
     * Forcibly ends a Follow Me session
     */
    public void endFollowMeSession() {
        FollowMeSession.sharedInstance().endSessionAndShouldTellService(true);
    }

    /**
     * Pauses moki manage, persists the paused state and cancels the monitoring
     * alarms. Resume can be called later if the resume event of the application
     * fires off.
     */
    public void pause() {

        // Repeated calls do nothing until resume runs; the flag is also committed to preferences.
        if (!paused) {
            paused = true;
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + MOKIMANAGE,
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PAUSED, true).commit();

            // cancel our alarms
            DailyRedundancyAlarmReceiver.cancel(context);
            LogAlarmReceiver.cancel(context);
            StoreLogsAlarmReceiver.cancel(context);
            HeartBeatAlarmReceiver.cancel(context);

            locationInfo.stopUpdates();

            NetworkDiagnosticsReporter.closeDBHelper();
        }

    }

    /**
     * Should be called from the resume event of the application which
     * re-schedules all monitoring.
     */
    public void resume() {

        // Acts only after pause. Location updates always restart, but the four alarms restart only
        // when AEM is enabled, although pause cancels them either way.
        if (paused) {
            paused = false;

            // re establish alarms
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + MokiManage.MOKIMANAGE,
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PAUSED, false).commit();

            locationInfo.startUpdates();

            if (enableAEM) {
                DailyRedundancyAlarmReceiver.schedule(context);
                LogAlarmReceiver.schedule(context);
                StoreLogsAlarmReceiver.schedule(context);
                HeartBeatAlarmReceiver.schedule(context);
            }
        }
    }

    /**
     * Sets the amount of time between acquisition of a log and reschedules
     * the log alarm.
     *
     * @param minutes
     */
    public void setLogIntervalInMinutes(final int minutes) {

        // Runs on the background queue, and the interval is committed before the log alarm is
        // rescheduled.
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(
                        context.getPackageName() + MokiManage.MOKIMANAGE,
                        Context.MODE_PRIVATE);
                prefs.edit().putInt("logInterval", minutes)
                        .commit();
                LogAlarmReceiver.schedule(context);
            }
        });
    }

    /**
     * Accessor for the mokimanage singleton if it exists in memory (already initialized)
     * @return
     */
    public static MokiManage sharedInstance() {
        // Null until the six-argument sharedInstance has run.
        return instance;
    }

    /**
     * Get latest security information of the device, from device encryption
     * status to jailbroken info.
     *
     * @return
     */
    public SecurityInfo getSecurityInfo() {

        com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
        com.tormetia.aem.data.model.Log.DeviceStatus status = log.getDeviceStatus();
        // isJailBroken gives text, parsed so that only true, in any letter case, counts as
        // jailbroken.
        return new SecurityInfo(
                Boolean.parseBoolean(status.isJailBroken()),
                status.isDiscEncryptionEnabled(),
                status.isPasswordEnabled(),
                status.isNonMarketAppsEnabled(),
                status.isUsbDebuggingEnabled(),
                status.isNFCEnabled(),
                PeripheralManager.getPeripherals(context),
                status.getWifiSecurityLevel());
    }

    /**
     * Sends one or more alerts.
     *
     * @param alertIds
     */
    public void sendAlerts(String... alertIds) {
        // Alerts are dropped silently while alertManager is null, that is, before registration.
        if (alertManager != null)
            alertManager.sendAlerts(alertIds);
    }

    /**
     * Sends a single alert.
     *
     * @param alertId
     * @param message
     */
    public void sendAlert(String alertId, String message) {
        if (alertManager != null)
            alertManager.sendAlert(alertId, message);
    }

    /**
     * Clears one or more alerts.
     *
     * @param alertIds
     */
    public void clearAlerts(String... alertIds) {
        if (alertManager != null)
            alertManager.clearAlerts(alertIds);
    }

    /**
     * Adds tags to the device on a background thread.
     *
     * @param tags
     */
    public void addTags(final JSONArray tags) {

        // Queued so that the request is not made on the caller's thread.
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                addTagsSync(tags);
            }
        });

    }

    /**
     * Synchronous sending of the tags to the server. Callers should use this
     * only if they are already on a background thread.
     *
     * @param tags
     */
    public void addTagsSync(JSONArray tags) {
        Device device = Device.sharedInstance(context);

        // Nothing is sent while unregistered, and request failures are only printed.
        if (isRegistered()) {
            try {
                AEMHttpService.addTags(tags, device.getTenantHandle(),
                        device.deviceId(context), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets Meta Data on this device
     *
     * @param metaData
     */
    public void setMetaData(final JSONObject metaData) {

        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                setMetaDataSync(metaData);
            }
        });

    }

    /**
     * Synchronous saving and sending of the metadata to the server. Callers
     * should use this only if they are already on a background thread.
     *
     * @param metaData
     */
    public void setMetaDataSync(JSONObject metaData) {
        Device device = Device.sharedInstance(context);
        // Saved locally first, registered or not, so getMetaData returns it even when sending
        // fails or is skipped.
        device.setMetaData(metaData.toString());
        device.save();
        if (isRegistered()) {
            try {
                AEMHttpService.putMetaData(metaData.toString(), device.getTenantHandle(),
                        device.deviceId(context), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the meta data
     *
     * @return
     */
    public JSONObject getMetaData() {
        Device device = Device.sharedInstance(context);
        String metaData = device.getMetaData();
        // Null both when nothing is stored and when the stored text is not valid JSON.
        if (metaData != null && metaData.length() > 0) {
            try {
                return new JSONObject(metaData);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Accepts the settings schema modifier. Settings schema is modified as
     * soon as we know the device is registered.
     *
     * @param settingsSchemaModifier
     */
    public void setSettingsSchemaModifier(
            ISettingsSchemaModifier settingsSchemaModifier) {
        this.settingsSchemaModifier = settingsSchemaModifier;
        // Runs at once when the device is already registered and ASM is enabled; otherwise
        // regReciever runs it after registration.
        runModification();
    }

    /**
     * As soon as we're registered, modify the schema.
     */
    private void runModification() {
        // All three are needed; with ASM disabled mokiASM is null and the modifier never runs.
        if (settingsSchemaModifier != null && mokiASM != null && isRegistered()) {
            // Runs on the background queue: the schema is modified first, then the settings, and
            // both go to MokiASM in one call.
            BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    JSONObject schema = settingsSchemaModifier.modifySchema(mokiASM
                            .getSchema());
                    JSONObject settings = settingsSchemaModifier.modifySettings(mokiASM
                            .getSettings());
                    mokiASM.modifySchema(schema, settings);
                }
            });

        }
    }

    /**
     * Registers the device to the tenant. It's a direct pass through of the
     * appRegistration register device.
     *
     * @param customerSupplied
     */
    public void registerDevice(String customerSupplied) {
        // Same as the two-argument form with a null device name.
        registerDevice(customerSupplied, null);
    }

    /**
     * Registers the device to the tenant. This is a direct pass through to
     * the appRegistration's register device.
     *
     * @param customerSupplied
     * @param devicename
     */
    public void registerDevice(String customerSupplied, String devicename) {
        appRegistration.beginRegistration(customerSupplied, devicename);
    }

    /**
     * Silently Enrolls the device asynchronously with the tenant ID provided
     * @param tenantId
     */
    public void silentlyRegisterDevice(String tenantId) {
        appRegistration.beginSilentEnrollWithTenantId(tenantId);
    }

    /**
     * Unregisters the device from the tenant through the appRegistration and
     * deletes the stored schedule.
     */
    public void unregisterDevice() {
        appRegistration.beginUnregistering();
        // Deleted right after unregistration starts, not after it completes.
        Schedule.getInstance(context).delete();
    }

    /**
     * Can be called to register to a new tenant. This method handles
     * unregistering first then running the registering procedure as soon as the
     * unregister notification comes in. When the device has completed the
     * registration procedure,
     * MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION is sent out.
     *
     * @param customerSupplied
     */
    public void registerDeviceToANewTenant(String customerSupplied) {

        // A call while a change is pending is ignored and keeps the first short code.
        if (!registringToANewTenant) {
            this.registringToANewTenantShortCode = customerSupplied;
            registringToANewTenant = true;
            // Registration follows from regReciever once the unregistration broadcast arrives.
            unregisterDevice();
        }
    }

    /**
     * A direct passthrough to the app registration isregistered method.
     * Indicates whether a device is currently registered.
     *
     * @return
     */
    public boolean isRegistered() {
        return appRegistration.isRegistered();
    }

    /**
     * Pushes the current settings.
     */
    public void saveSettings() {
        if (mokiASM != null) {
            mokiASM.pushSettings(null);
        }

    }

    public void saveSettings(JSONObject settings) {

        if (mokiASM != null) {
            mokiASM.pushSettings(settings);
        }
    }

    public JSONObject getSettings() {
        // Null when ASM is disabled.
        if (mokiASM == null)
            return null;
        return mokiASM.getSettings();
    }

    /*
     * Access to the api key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Access to the device name
     *
     * @return
     */
    public String getDeviceName() {
        return Device.sharedInstance(context).getDeviceName();
    }

    /**
     * Access to the support id
     *
     * @return
     */
    public String getSupportId() {
        return Device.sharedInstance(context).getSupportID();
    }

    /**
     * Gets the tenant handle
     *
     * @return
     */
    public String getTenantHandle() {
        return appRegistration.getTenantHandle();
    }

    /**
     * Returns the tenant id to which this device is enrolled.
     *
     * @return
     */
    public String getTenantId() {
        return appRegistration.getTenantId();
    }

    /* Gets the invite code for this device */
    public String getInviteCode() {
        return Device.sharedInstance(context).getInviteCode();
    }

    /*
     * Takes a screen shot of the given window.
     */
    public static void takeScreenShot(final Window window, final Context context) {
        ScreenShotUploader.takeScreenShot(window, context);
    }


    private Object valueForKey(String key) {
        // Reads from the Values object of the current MokiASM settings. A missing key gives null;
        // a disabled ASM or a missing Values object ends in NullPointerException.
        JSONObject settings = mokiASM.getSettings().optJSONObject(ASM_KEY_Values);
        return settings.opt(key);
    }

    /**
     * Given a key that matches a valid key in the settings that were
     * pulled/pushed, return a boolean value. The JSON Object
     * opt(String key) is used to access the setting.
     *
     * @param key
     * @return
     */
    public boolean boolForKey(String key) throws NullPointerException {
        // Unboxing a missing value throws NullPointerException, and a stored non-Boolean value
        // throws ClassCastException.
        return (Boolean) valueForKey(key);
    }

    /**
     * Given a key that matches a valid key in the settings that were
     * pulled/pushed, return a float value. The JSON Object
     * opt(String key) is used to access the setting.
     *
     * @param key
     * @return
     */
    public float numberForKey(String key) throws NullPointerException {
        // E.g. the text 2.5 gives 2.5 and an Integer 3 gives 3.0. Non-numeric text throws
        // NumberFormatException, and a missing key throws NullPointerException.
        Object value = valueForKey(key);
        // TextField values, Int and Float ones too, are stored as text.
        return value instanceof String ? Float.parseFloat((String) value) : ((Number) value).floatValue();
    }

    /**
     * Given a key that matches a valid key in the settings that were
     * pulled/pushed, return a string value. The JSON Object
     * opt(String key) is used to access the setting.
     *
     * @param key
     * @return
     */
    public String stringForKey(String key) {
        // A missing key gives null, and a non-string value throws ClassCastException.
        return (String) valueForKey(key);
    }

    /**
     * Given a key that matches a valid key in the settings that were
     * pulled/pushed, return an array value. The JSON Object
     * opt(String key) is used to access the setting.
     *
     * @param key
     * @return
     */
    public JSONArray arrayForKey(String key) {
        // A missing key gives null, and a value of another type throws ClassCastException.
        return (JSONArray) valueForKey(key);
    }

    /**
     * Retrieves the compliance report.
     *
     * @param callback
     */
    public void getComplianceReport(IComplianceReportCallback callback) {
        ComplianceManager.getComplianceReport(callback, context);
    }

    /*
     * ASM Access Constants.
     */

    public static final String ASM_TextField = "TextField";
    /**
     * Type names, along with TextField above, that schema entries carry under the Type key.
     */
    public static final String ASM_ToggleSwitch = "ToggleSwitch";
    public static final String ASM_ComboBox = "ComboBox";
    public static final String ASM_TabPane = "TabPane";
    public static final String ASM_Pane = "Pane";

    public static final String ASM_List = "List";
    public static final String ASM_Group = "Group";
    public static final String ASM_Header = "Header";

    /**
     * JSON keys of schema and settings objects. SettingsTabCell and GroupListFragment write the
     * same Key, SelectedTab, Tabs, Title, Settings and Groups text as literals, and valueForKey
     * reads Values.
     */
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

    /**
     * Values for the Class key of a setting.
     */
    public static final String ASM_CLASS_Single = "Single";
    public static final String ASM_CLASS_Multiple = "Multiple";
    public static final String ASM_CLASS_Password = "Password";
    public static final String ASM_CLASS_Color = "Color";
    public static final String ASM_CLASS_Content = "Content";
    public static final String ASM_CLASS_Int = "Int";
    public static final String ASM_CLASS_Float = "Float";
    public static final String ASM_CLASS_HideInApp = "HideInApp";
    public static final String ASM_CLASS_HideInWeb = "HideInWeb";
    public static final String ASM_CLASS_HideInBoth = "HideInBoth";

}
