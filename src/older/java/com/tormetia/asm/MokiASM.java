/*
 * Keeps one process-wide manager that loads app settings and their JSON schema from private files
 * or bundled assets, caches both in memory, and exchanges them with a server through
 * AppRegistration. The constructor registers for server notifications, loads the settings and
 * validates the schema. Pulls, pushes and syncs run their network work in AsyncTasks. The pulling
 * and pushing flags, checked and set under LOCK, stop a second request of the same kind from
 * starting. Results go out as notifications, and a refused or failed request leaves a needs_pull
 * or needs_push flag in SharedPreferences. A server payload carrying masm_update starts a push or
 * a pull through receivedNotification.
 */
package com.tormetia.asm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.aem.http.Reachability;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.settings.utils.SchemaValidator;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.asm.settings.utils.VersionMigrator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * The MokiASM class handles all of the interaction between App managed settings and the moki servers.
 * Use the shared instance method to get an instance of the class on any View Controller.
 */
public class MokiASM implements NotificationListener {

    private final String TAG = "MokiASM";
    /**
     * Read with optInt, so settings or a schema without this key count as version 0 in every
     * comparison.
     */
    private static final String VERSION = "Version";
    /**
     * Preference key for the schema Version recorded after a successful post that carried the
     * schema; a missing entry reads as -1, which forces the next push to include the schema.
     */
    private static final String ASM_SCHEMA_VERSION = "ASMSchemaVersion";
    /**
     * Makes the check-and-set of pulling and pushing atomic across callers; onPostExecute clears
     * those flags on the main thread without taking it.
     */
    private static final Object LOCK = new Object();
    /**
     * Used only for the second null check when creating the singleton.
     */
    private static final Object SINGLETON_LOCK = new Object();
    public static final String INVITATION_CODE = "invitation_code";
    public static final String MASM_PREFIX = "mmasm_";
    /**
     * The server response nests settings as AppSettings.settings, where settings is itself a JSON
     * string that is parsed a second time.
     */
    private static final String KEY_APP_SETTINGS = "AppSettings";
    private static final String KEY_SETTINGS = "settings";
    /**
     * SETTINGS and SCHEMA name fields of the posted body; each field holds a serialized JSON
     * string, not a nested object.
     */
    private static final String SETTINGS = "settings";
    /**
     * Keys of the boolean flags in the default SharedPreferences; both read as false until first
     * set.
     */
    private final String NEEDSPULL = "needs_pull";
    private final String NEEDSPUSH = "needs_push";
    private final String NOTIFICATION_PUSH = "push";
    private final String NOTIFICATION_PULL = "pull";
    /**
     * Key of the server notification payload; its value "push" or "pull" picks which request
     * receivedNotification starts.
     */
    private final String NOTIFICATION_UPDATE = "masm_update";
    /**
     * Not final, because the constructor prefixes each with the package name, so read them only
     * after the instance exists. For package com.example.app the push name becomes
     * "com.example.appcom.tormetia.asm.FINISHED_PUSH", with no separator.
     */
    public static String NOTIFICATION_PUSH_FINISHED = "com.tormetia.asm.FINISHED_PUSH";
    public static String NOTIFICATION_PULL_FINISHED = "com.tormetia.asm.FINISHED_PULL";
    public static String NOTIFICATION_SETTINGS_SAVED = "com.tormetia.asm.FINISHED_SAVE";

    private static final String ENDPOINT_SETTINGS = "/v2/apps/settings";
    private static final String SCHEMA = "schema";
    /**
     * Volatile so a thread that sees the reference set by the double-checked creation also sees a
     * fully built object.
     */
    private static volatile MokiASM sharedInstance;
    private boolean pushing;
    private boolean pulling;

    private Context context;
    private AppRegistration appRegistration;
    private SharedPreferences sharedPrefs;
    /**
     * settings, schema and visibleSettings are null until first loaded and then serve as caches;
     * saveManagedSettings and modifySchema replace them in place.
     */
    private JSONObject settings = null;
    private JSONObject schema = null;
    private JSONObject visibleSettings = null;
    /**
     * Set by modifySchema so the next push carries the schema even when its Version was not
     * raised; cleared only after a push that included the schema posts without throwing.
     */
    protected boolean schemaModified;

    /**
     * Class method that return the instance of this class.  Will return null is one is not already initialized.
     *
     * @return
     */
    public static MokiASM sharedInstance() {
        // Returns null until the two-argument overload has created the instance.
        if (sharedInstance == null) {
            return null;
        }

        return sharedInstance;
    }

    /**
     * Class method that returns the shared instance of this class.  If one is not already initialized, one will be created.
     *
     * @return
     */
    public static MokiASM sharedInstance(String appToken, Context context) throws RuntimeException {
        if (sharedInstance == null)
            synchronized (SINGLETON_LOCK) {
                // Second check under the lock, so two threads racing past the first check build
                // only one instance.
                if (sharedInstance == null)
                    sharedInstance = new MokiASM(appToken, context);
            }

        return sharedInstance;
    }

    private MokiASM(String appToken, Context context) throws RuntimeException {
        this.context = context;
        // Runs before anything else is set up, so receivers must subscribe to these names after
        // the instance is built, not to the initial values.
        NOTIFICATION_PUSH_FINISHED = context.getPackageName() + "com.tormetia.asm.FINISHED_PUSH";
        NOTIFICATION_PULL_FINISHED = context.getPackageName() + "com.tormetia.asm.FINISHED_PULL";
        NOTIFICATION_SETTINGS_SAVED = context.getPackageName() + "com.tormetia.asm.FINISHED_SAVE";
        // Must come before getSettings, because its corruption path calls appRegistration.getUrl
        // and may pull from the server.
        appRegistration = AppRegistration.sharedInstance(appToken, context);
        appRegistration.addNotificationListener(this);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        getSettings();  // make sure we have a set of settings.
        // If validation throws, the constructor fails and sharedInstance stays null, so the next
        // call tries again.
        SchemaValidator.validateSchema(getSchema());
    }

    /***
     * this method returns the current settings for the application.  If not in memory then they will be looked up.
     *
     * @return
     */
    public JSONObject getSettings() {
        if (settings != null) {
            Log.i("MokiASM", "getSettings settings has a value");
            return settings;
        }
        try {
            Log.i("MokiASM", "getSettings settings has no value");
            // Compares against the bundled asset schema, not the possibly newer stored copy that
            // getSchema prefers.
            JSONObject schema = new JSONObject(readAsset("SettingsSchema.json"));
            // readFile returns an empty string when the file is missing, so a first run takes the
            // defaults path below, and JSON that cannot be parsed falls into the catch.
            String string = readFile("ASMSettings.json");// try the file first
            Log.i("MokiASM", "getSettings file value is " + string);
            if (string == null || string.length() == 0) {
                settings = SettingsBuilder.buildSettingsFromSchema(schema);
            } else {
                settings = new JSONObject(string);
                // If stored settings have Version 2 and the asset schema has 3, defaults are built
                // from the schema and the old values are migrated into them; equal or higher
                // stored versions are kept as they are.
                if (settings.optInt(VERSION) < schema.optInt(VERSION)) {
                    JSONObject newSettings = SettingsBuilder.buildSettingsFromSchema(schema);
                    Log.i("MokiASM", "getSettings migrating values");
                    settings = VersionMigrator.migrateOldSettingsIntoNewSettings(settings, newSettings, schema);
                }
            }
        } catch (Exception e) {

            //if settings are corrupted, we can pull the settings from the server.
            Log.i("MokiASM", "getSettings settings were corrupted");
            // With a network, the server copy replaces the local one as-is, because isSync true
            // skips version merging. Offline, or when the pull brings nothing, defaults are rebuilt
            // from the bundled schema. If both paths fail, settings can still be null on return.
            if (Reachability.isOnline(this.context, appRegistration.getUrl())) {
                pullSettingsSyncronously(true);
            }
            if (settings == null) {
                //we cannot get to the network after possible corruption.  This is an odd one.
                //we will revert to the builtin settings
                try {
                    JSONObject schema = new JSONObject(readAsset("SettingsSchema.json"));
                    settings = SettingsBuilder.buildSettingsFromSchema(schema);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        Log.i("MokiASM", "getSettings settings returned");
        return settings;
    }

    /**
     * Prefers the stored schema file over the asset, so a schema saved by modifySchema survives
     * restarts. An asset with a higher Version still replaces it: a stored schema at 4 stays over
     * an asset at 3, while an asset at 5 wins and is written back to the file.
     */
    public JSONObject getSchema() {
        if (schema != null)
            return schema;

        JSONObject assetSchema = null;
        try {
            String string = readFile("SettingsSchema.json");// try the file first
            String asset = readAsset("SettingsSchema.json");
            if (string == null || string.length() == 0) {
                string = asset;
                // On the first run the asset is copied to private storage, so later calls read the
                // stored copy.
                saveFile("SettingsSchema.json", asset);
            }

            // A missing or empty asset gives "" here, which fails to parse. The catch below then
            // logs it and schema stays null, so each later call tries again.
            assetSchema = new JSONObject(asset);

            try {
                schema = new JSONObject(string);
            }catch (Exception ex){
                // A stored file that cannot be parsed is replaced in memory by the asset, and the
                // higher-version check below then compares the asset with itself.
                schema = assetSchema;
            }

            if (assetSchema.optInt(VERSION) > schema.optInt(VERSION)) {
                schema = assetSchema;
                saveFile("SettingsSchema.json", asset);
            }
        } catch (Exception e) {
            Log.e(TAG, "No SettingsSchema.json file found", e);
        }

        return schema;
    }

    public JSONObject getVisibleSchemaSettings() {
        if (visibleSettings != null)
            return visibleSettings;
        try {
            // Round-trips through a string to get a separate copy, so removing hidden entries
            // never alters the cached schema.
            JSONObject schemaSettings = new JSONObject(getSchema().toString());
            visibleSettings = SettingsBuilder.removeHiddenSettingsFromSchema(schemaSettings);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get visible settings", e);
        }

        return visibleSettings;
    }

    /**
     * Validation runs first, so a rejected schema throws before any file or cache changes. After
     * that, settings and schema are saved, the caches are swapped, and schemaModified makes the
     * push include the schema.
     */
    public void modifySchema(JSONObject newSchema, JSONObject newSettings) {
        SchemaValidator.validateSchema(newSchema);

        saveManagedSettings(newSettings);
        saveFile("SettingsSchema.json", newSchema.toString());
        schema = newSchema;
        settings = newSettings;
        schemaModified = true;
        // Runs asynchronously. If a push is already running or the app is not registered, this
        // only sets needs_push.
        pushSettings(newSettings);
        // Dropping the cache makes the next getVisibleSchemaSettings rebuild from the new schema.
        visibleSettings = null; //update the cached visible settings
    }

    /***
     * Use this method to save a set of settings.  Will also broadcast that the settings have changed.
     *
     * @param settings
     */
    public void saveManagedSettings(JSONObject settings) {
        Log.i("MokiASM", "saveManagesSettings settings = " + settings);
        // A null argument does nothing: no file write, no cache change and no broadcast.
        if (settings == null) {
            return;
        }
        // The file is written before the cache is updated and the broadcast sent, but saveFile
        // swallows errors, so a failed write still updates memory and broadcasts.
        saveFile("ASMSettings.json", settings.toString());
        this.settings = settings;

        Log.i("MokiASM", "saveManagesSettings saved file and sett settings");
        Intent settingsSaved = new Intent(NOTIFICATION_SETTINGS_SAVED);
        context.sendBroadcast(settingsSaved);
        return;
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name; exceptions are printed and not passed
     * on to the caller.
     */
    private void saveFile(String fileName, String data) {
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, UTF-8 on Android, which matches the
            // UTF-8 Scanner in readFile.
            outputStream.write(data.getBytes());
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    //nothing we can do here
                }
            }
        }
    }

    /**
     * Returns true only if an asset named use_staging can be opened; its contents are ignored.
     */
    public boolean useStaging() {
        boolean staging = false;
        try {
            InputStream is = context.getAssets().open("use_staging");
            is.close();
            staging = true;
        } catch (Exception e) {
        }
        return staging;
    }

    private String readAsset(String path) {
        AssetManager am = context.getAssets();
        InputStream is = null;
        Scanner scan = null;
        try {
            is = am.open(path);
            // The "\\A" delimiter matches only the start of input, so the whole stream comes back
            // as one token; an empty asset yields "".
            scan = new Scanner(is, "UTF-8").useDelimiter("\\A");
            return scan.hasNext() ? scan.next() : "";
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            if (scan != null) {
                // Closing the Scanner also closes the underlying stream.
                scan.close();
            }
        }
        return "";
    }

    /**
     * Same whole-stream read as readAsset, but from private storage; a missing file raises
     * FileNotFoundException, which is logged, and "" is returned.
     */
    private String readFile(String path) {
        InputStream is = null;
        Scanner scan = null;
        try {
            is = context.openFileInput(path);
            scan = new Scanner(is, "UTF-8").useDelimiter("\\A");
            return scan.hasNext() ? scan.next() : "";
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            if (scan != null) {
                scan.close();
            }
        }
        return "";
    }

    /**
     * Blocks the calling thread on the network request. It returns true only when the response has
     * AppSettings and its settings string parses. Only then are the settings saved, which also
     * broadcasts, and needs_pull cleared. Any exception or a missing AppSettings returns false and
     * leaves both untouched.
     */
    private boolean pullSettingsSyncronously(boolean isSync) {
        String udid = Device.getDeviceId(context);
        String response = "";
        JSONObject data;
        Log.i("MokiASM", "pulling synchronously started");
        try {
            response = getSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken());
            Log.i("MokiASM", "pulling synchronously response is " + response);
            data = new JSONObject(response);
            if (data.has(KEY_APP_SETTINGS)) {
                Log.i("MokiASM", "pulling synchronously data has app settings");
                JSONObject appSettings = data.optJSONObject(KEY_APP_SETTINGS);
                // optString gives "" when settings is absent, and parsing "" throws, so that case
                // ends in the catch.
                String settingStr = appSettings.optString(KEY_SETTINGS);
                JSONObject settings = new JSONObject(settingStr);
                if (isSync == false){
                    Log.i("MokiASM", "pulling synchronously is not sync");
                    JSONObject currentSettings = getSettings();
                    // With local Version 3 and server Version 2, the server values are migrated
                    // into the local structure; otherwise the server copy is saved as is.
                    if(currentSettings != null && currentSettings.optInt(VERSION) > settings.optInt(VERSION)){
                        settings = VersionMigrator.migrateOldSettingsIntoNewSettings(settings, currentSettings, getSchema());
                    }
                }
                saveManagedSettings(settings);
                setNeedsPull(false);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Error pulling: " + response);
            return false;
        }
    }

    /***
     * Pull settings from the server.
     */

    public void pullSettings() {
        // A refused call sets needs_pull and sends PULL_FINISHED straight away, with "Not
        // Registered" taking priority over "Already Pulling".
        synchronized (LOCK) {
            if (pulling || !appRegistration.isRegistered()) {
                String error = !appRegistration.isRegistered() ? "Not Registered" : "Already Pulling";
                setNeedsPull(true);
                appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, error);
                return;
            }
            // Set before the task starts, so a call arriving while it runs is refused.
            pulling = true;
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // false turns on the version merge in pullSettingsSyncronously.
                    boolean did = pullSettingsSyncronously(false);
                    return did ? "success" : "An Error Has Occurred";
                }

                @Override
                protected void onPostExecute(String result) {
                    pulling = false;
                    Log.i(TAG, "pull settings completed " + result + " notification sent to " + NOTIFICATION_PULL_FINISHED);
                    appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, result);
                }
            }.execute();
        }
    }

    private String getSettings(String udid, String tenant, String appToken) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tenant", tenant);
        params.put("token", appToken);
        params.put("UDID", udid);
        // settingsOnly asks the server for settings alone; the parser expects them under
        // AppSettings.
        params.put("settingsOnly", "true");

        return appRegistration.sendMessage(ENDPOINT_SETTINGS, "GET", params, null);
    }

    /***
     * Same as syncSettings(false).
     */
    public void syncSettings() {
        syncSettings(false);
    }

    /***
     * Pulls the settings from the server, then pushes the schema and settings when the schema
     * version is newer than the last one sent.  updateAnyway pushes regardless of that version.
     *
     * @param updateAnyway
     */
    public void syncSettings(boolean updateAnyway) {
        // Always pulls first with isSync true, which overwrites local settings. It then posts the
        // schema and settings only when the schema Version is above the recorded one, none is
        // recorded, or updateAnyway is set. In every other case it stops after the pull and
        // returns "".
        synchronized (LOCK) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        JSONObject schema = getSchema();
                        JSONObject appSettings = new JSONObject();
                        // Captured before the pull, so it holds the local copy that the pulled
                        // values are migrated into below.
                        JSONObject settingsJSON = getSettings();
                        pullSettingsSyncronously(true);
                        int version = sharedPrefs.getInt(ASM_SCHEMA_VERSION, -1);
                        if (schema.optInt(VERSION) > version || version == -1 || updateAnyway) {
                            appSettings.putOpt(SCHEMA, schema.toString());
                        } else {
                            return "";
                        }
                        // After a successful pull this returns the server copy saved by the pull,
                        // which acts as the old side of the migration.
                        JSONObject oldSettingsJSON = getSettings();
                        settingsJSON = VersionMigrator.migrateOldSettingsIntoNewSettings(oldSettingsJSON, settingsJSON, schema);
                        appSettings.putOpt(SETTINGS, settingsJSON.toString());
                        String udid = Device.getDeviceId(context);
                        String settingStr = appSettings.toString();
                        saveManagedSettings(settingsJSON);
                        postSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken(), settingStr);
                        // The recorded schema version changes only after postSettings returns
                        // without throwing.
                        sharedPrefs.edit().putInt(ASM_SCHEMA_VERSION, schema.optInt(VERSION)).commit();
                        return "";
                    } catch (Exception ex) {
                        Log.e(TAG, "sync Error", ex);
                        return "An Error Has Occurred";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    pushing = false;
                    appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, result);
                }
            }.execute();
        }
    }

    /***
     * Push settings to the server.  Pass settings in if you have a new set of settings you want to push.
     *
     * @param settings
     */
    public void pushSettings(final JSONObject settings) {
        synchronized (LOCK) {
            if (pushing || !appRegistration.isRegistered()) {
                String error = !appRegistration.isRegistered() ? "Not Registered" : "Already Pushing";
                setNeedsPush(true);
                appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, error);
                return;
            }
            pushing = true;
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // A null argument means pushing the settings already in memory or on disk.
                        JSONObject settingsJSON = settings;
                        if (settingsJSON == null) {
                            settingsJSON = getSettings();
                        }
                        JSONObject schema = getSchema();
                        JSONObject appSettings = new JSONObject();

                        appSettings.putOpt(SETTINGS, settingsJSON.toString());
                        int version = sharedPrefs.getInt(ASM_SCHEMA_VERSION, -1);
                        // The schema is included only when its Version is newer than the last
                        // recorded one, none is recorded, or modifySchema set schemaModified. Both
                        // are settled once the post went through.
                        if (schema.optInt(VERSION) > version || version == -1 || schemaModified) {
                            appSettings.putOpt(SCHEMA, schema.toString());
                        }
                        String udid = Device.getDeviceId(context);
                        String settingStr = appSettings.toString();
                        // Saves the argument, not settingsJSON, so a null push leaves the stored
                        // file unchanged and sends no save broadcast.
                        saveManagedSettings(settings);
                        // If posting throws, the catch returns an error and needs_push,
                        // schemaModified and the recorded version keep their old values.
                        postSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken(), settingStr);
                        setNeedsPush(false);
                        if (appSettings.has(SCHEMA)) {
                            schemaModified = false;
                            sharedPrefs.edit().putInt(ASM_SCHEMA_VERSION, schema.optInt(VERSION)).commit();
                        }
                        return "";
                    } catch (Exception ex) {
                        Log.e(TAG, "Push Error", ex);
                        return "An Error Has Occurred";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    pushing = false;
                    appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, result);
                }
            }.execute();
        }
    }

    /**
     * The body goes out as octet-stream with the same tenant, token and UDID parameters as the
     * GET, but without settingsOnly.
     */
    private String postSettings(String udid, String tenant, String appToken, String settings)
            throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/octet-stream");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tenant", tenant);
        params.put("token", appToken);
        params.put("UDID", udid);

        return appRegistration.sendMessage(ENDPOINT_SETTINGS, "POST", params, headers, settings);
    }

    /***
     * Returns true if settings need to be pushed.
     *
     * @return
     */
    public boolean needsPush() {
        return sharedPrefs.getBoolean(NEEDSPUSH, false);
    }

    private void setNeedsPush(boolean needsPush) {
        // commit writes synchronously, so the flag is on disk before the next step runs.
        sharedPrefs.edit().putBoolean(NEEDSPUSH, needsPush).commit();
    }

    /***
     * Returns true if the settings need to be pulled.
     *
     * @return
     */
    public boolean needsPull() {
        return sharedPrefs.getBoolean(NEEDSPULL, false);
    }

    private void setNeedsPull(boolean needsPull) {
        sharedPrefs.edit().putBoolean(NEEDSPULL, needsPull).commit();
    }

    public AppRegistration getAppRegistration() {
        return appRegistration;
    }

    /**
     * A masm_update value of "push" sends the current settings, "pull" fetches from the server,
     * and any other value, including a missing key read as "", is ignored.
     */
    @Override
    public void receivedNotification(JSONObject payload) {

        Log.i(TAG, "recievedNotification " + payload);
        if (payload.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_PUSH)) {
            pushSettings(null);
        } else if (payload.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_PULL)) {
            pullSettings();
        }
    }

    @Override
    public boolean shouldRemoveListener() {
        // Returning false keeps this instance registered for every later notification.
        return false;
    }


}
