package com.tormetia.asm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.http.Reachability;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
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

/**
 * Main class to access the ASM features.
 * 
 */
public class MokiASM implements NotificationListener {
	//Debug value
	private final String TAG = "MokiASM";
	//Lock to use when pulling and pushing.
	private static final Object LOCK = new Object();
	private static final Object SINGLETON_LOCK = new Object();
	public static final String INVITATION_CODE = "invitation_code";
	private static final String KEY_APP_SETTINGS = "AppSettings";
	private static final String KEY_SETTINGS = "settings";
	private final String NEEDSPULL = "needs_pull";
	private final String NEEDSPUSH = "needs_push";
	private final String NOTIFICATION_PUSH = "push", NOTIFICATION_PULL = "pull", NOTIFICATION_UPDATE="masm_update";
	public static String NOTIFICATION_PUSH_FINISHED = "com.tormetia.asm.FINISHED_PUSH";
	public static String NOTIFICATION_PULL_FINISHED = "com.tormetia.asm.FINISHED_PULL";
	public static String NOTIFICATION_SETTINGS_SAVED = "com.tormetia.asm.FINISHED_SAVE";
	private static final String ENDPOINT_SETTINGS = "/v2/apps/settings";
	
	private static final String SCHEMA_FILE_NAME = "SettingsSchema.json";
	private static final String SETTINGS = "settings";
	private static final String SCHEMA = "schema";
    private static final String VERSION = "Version";
    private static final String ASM_SCHEMA_VERSION = "ASMSchemaVersion";
	private static volatile MokiASM sharedInstance;
	
	
	protected boolean schemaModified;
	
	private Context context;
	private AppRegistration appRegistration;
	private boolean pulling, pushing;
	private SharedPreferences sharedPrefs;
	//Cached settings, schema and visible schema settings
    private JSONObject settings = null;
    private JSONObject schema = null;
    private JSONObject visibleSettings = null;

	/**
	 * Create the MokiASM instance, register it for notifications and load the settings and schema.
	 * @param appToken The application's AppToken.
	 * @param context The Application's context.
	 * @throws RuntimeException Thrown when there is a problem with the schema, or in its absence.
	 */
    private MokiASM(String appToken, Context context) throws RuntimeException {
    	this.context=context;
    	// Each action name gets the host package name prefixed with no separator, so broadcasts
    	// from different apps using this library do not collide. For example, package "p.q" yields
    	// "p.qcom.moki.asm.FINISHED_PUSH". Any copy of these fields read before the first instance
    	// exists still holds the unprefixed value.
    	NOTIFICATION_PUSH_FINISHED=this.context.getPackageName()+"com.tormetia.asm.FINISHED_PUSH";
    	NOTIFICATION_PULL_FINISHED=this.context.getPackageName()+"com.tormetia.asm.FINISHED_PULL";
    	NOTIFICATION_SETTINGS_SAVED=this.context.getPackageName()+"com.tormetia.asm.FINISHED_SAVE";
    	appRegistration=AppRegistration.sharedInstance(appToken,context);
		appRegistration.addNotificationListener(this);
		sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this.context);
    	// Settings are loaded before the schema is validated. A validation failure makes the
    	// constructor throw, so no instance is stored.
    	getSettings();
		SchemaValidator.validateSchema(getSchema());
    }

    /**
     * Get the global MokiASM singleton object. It is the same object as returned by {@link #sharedInstance(String, Context)}. If sharedInstance(String, Context) has not been called, previously, null is returned.
     * @return The global MokiASM singleton. 
     */
    public static MokiASM sharedInstance() {
    	// Returns null until the two-argument overload has created the instance.
    	return sharedInstance;
    }

    /**
     * Get the global MokiASM singleton object. If it has not been created, then a new object is instantiated. If it already exists, the AppToken is ignored.
     * @param appToken The application's AppToken.
     * @param context The Application's context.
     * @return The global MokiASM singleton.
     * @throws RuntimeException Thrown when there is a problem with the schema, or in its absence.
     */
    public static MokiASM sharedInstance(String appToken, Context context) throws RuntimeException {
    	// Double-checked creation. Only the first appToken and context are ever used, and later
    	// arguments are ignored.
    	if(sharedInstance==null){
    		synchronized(SINGLETON_LOCK){
    			if(sharedInstance==null)
    				sharedInstance=new MokiASM(appToken,context);
    		}
    	}
		return sharedInstance;
    }

    /**
     * Get the current settings file available in this device. 
     * This object is updated locally when {@link #saveManagedSettings(JSONObject)} is called.
     * @return A reference to the current settings.
     */
    public JSONObject getSettings() {
    	if (settings != null){
    		Log.i(TAG,"getSettings settings has a value");
            return settings;
    	}
		try {
			Log.i(TAG, "getSettings settings has no value");
			// The schema is read straight from the assets rather than through getSchema, so
			// settings can be built before the schema field is loaded.
			JSONObject schema=new JSONObject(readAsset(SCHEMA_FILE_NAME));
			String file = readFile("ASMSettings.json");
			Log.i(TAG,"getSettings file value is "+file);
			if (file == null || file.length() == 0) {
				settings = SettingsBuilder.buildSettingsFromSchema(schema);
			} else {
				settings = new JSONObject(file);
				// A missing "Version" reads as 0 on either side. Older stored settings are rebuilt
				// from the schema defaults and their values are carried over by the migrator.
				if (settings.optInt(VERSION) < schema.optInt(VERSION)) {
					JSONObject builtSettings = SettingsBuilder
							.buildSettingsFromSchema(schema);
					Log.i(TAG,"getSettings migrating values");
					settings = VersionMigrator
							.migrateOldSettingsIntoNewSettings(settings,
									builtSettings, schema);
				}
			}
		} catch (Exception e) {
			Log.i(TAG,"getSettings settings were corrupted");
	    	// Passing true saves the pulled settings without calling back into getSettings. With
	    	// false, the pull would re-enter this method while the field may still be null. The
	    	// pull runs on the calling thread, which includes the constructor.
	    	if(Reachability.isOnline(this.context, appRegistration.getUrl())
	    			&&appRegistration.isRegistered())
	    		pullSettingsSyncronously(true);
	    	if (settings == null) {
				try {
					JSONObject schema=new JSONObject(readAsset(SCHEMA_FILE_NAME));
					settings = SettingsBuilder.buildSettingsFromSchema(schema);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		Log.i(TAG,"getSettings settings returned");
		return settings;
    }

    /**
     * Get the current schema file available in this device.
     * The schema is saved locally to disk when it is first parsed from the default available assets. 
     * If the settings are available in the disk, these are instead parsed and provided to the app.  
     * @return A reference to the current schema.
     */
    public JSONObject getSchema(){
    	if(schema!=null)
    		return schema;
    	String schemaString = null;
		String schemaAssetString = null;
		try {
			schemaString = readFile(SCHEMA_FILE_NAME);
			schemaAssetString = readAsset(SCHEMA_FILE_NAME);
			// readFile returns "" for a missing file, so the first run seeds the file from the
			// asset.
			if(schemaString == null||schemaString.length()==0){
				schemaString = schemaAssetString;
				saveFile(SCHEMA_FILE_NAME, schemaAssetString);
			}
	    	JSONObject schemaFromAssets = new JSONObject(schemaAssetString);   	
	    	JSONObject schemaFromFile;
	    	try{
	    		schemaFromFile = new JSONObject(schemaString);
	    	} catch (Exception e){
	    		schemaFromFile = schemaFromAssets;
	    	}
	    	// The stored schema wins unless the bundled asset has a strictly higher version. In
	    	// that case the asset replaces both the cached copy and the file on disk.
	    	if(schemaFromAssets.optInt("Version") > schemaFromFile.optInt("Version")){
	    		schemaFromFile = schemaFromAssets;
	    		saveFile(SCHEMA_FILE_NAME, schemaAssetString);
	    	}
	    	schema = schemaFromFile;
    	}catch(Exception e){
    		Log.e("MokiASM", "No " + SCHEMA_FILE_NAME + " file found", e);
    	}
    	return schema;
    }    
    

    /**
     * Get the visible options in the schema file. 
     * 
     * The first time this is called it filters all settings that are hidden into an internal variable,
     * subsequent calls return the same instance of this object. When the schema is modified these settings are erased and when accessed by this method they will be re-built.
     * @return A reference to the current schema with only those settings that are visible in the GUI.
     */
    public JSONObject getVisibleSchemaSettings(){
    	if(visibleSettings!=null)
    		return visibleSettings;
    	
    	JSONObject schemaSettings;
		try {
			// The string round trip gives an independent copy, so removing hidden entries does not
			// alter the cached schema.
			schemaSettings = new JSONObject(getSchema().toString()); // To get a deep copy;
			visibleSettings = SettingsBuilder.removeHiddenSettingsFromSchema(schemaSettings);
		} catch (JSONException e) {
    		Log.e("MokiASM", "Unable to get visible settings", e);
		} 
    	
    	return visibleSettings;
    }

    /**
     * Set the schema and settings to be used on the remote server.
     * the schema is validated and the proper {@link RuntimeException}s thrown in case of error. 
     * If there is no error, the settings are saved to memory and then pushed to the server.
     * @param newSchema A {@link JSONObject} with the new schema.
     * @param newSettings A {@link JSONObject} with the new settings.
     */
    public void modifySchema(JSONObject newSchema, JSONObject newSettings){
    	// Validation runs first, so an invalid schema throws before anything is written or pushed.
    	SchemaValidator.validateSchema(newSchema);
    	saveManagedSettings(newSettings);
    	saveFile(SCHEMA_FILE_NAME,newSchema.toString());
    	this.schema = newSchema;
    	this.settings = newSettings;
    	//Indicate that the schema was modified, so it can be pushed to the remote server.
    	schemaModified = true;
    	pushSettings(settings);
    	// The visible cache is cleared so the next call rebuilds it from the new schema.
    	visibleSettings = null;   
    }

    /**
     * Save new settings to disk.
     * This saves a copy to disk, and sets the settings as the one to use from now on. It does not affect the remote server.
     * @param settings The new settings to use from now on.
     */
    public void saveManagedSettings(JSONObject settings) {
		Log.i(TAG,"saveManagesSettings settings = "+settings);
		// A null argument is ignored, and no broadcast is sent.
		if(settings==null){
			return;
		}
		this.saveFile("ASMSettings.json", settings.toString());
		this.settings = settings;
		Log.i(TAG,"saveManagesSettings saved file and sett settings");
		// The broadcast goes out only after both the file and the field hold the new settings.
		Intent i = new Intent(NOTIFICATION_SETTINGS_SAVED);
		context.sendBroadcast(i);
	}

    /**
     * Save the provided String to a file in the default device directory.
     * @param filename The name of the file.
     * @param data The data to be saved.
     */
    private void saveFile(String filename, String data) {
    	FileOutputStream outputStream = null;
	    try {
	      
			// MODE_PRIVATE replaces any existing content. Write failures are logged and not
			// reported to the caller.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// getBytes uses the platform charset, which is UTF-8 on Android and matches the UTF-8
			// decoding in the readers.
			outputStream.write(data.getBytes());
			outputStream.flush();
		} catch (Exception e) {
	    	e.printStackTrace();
		} finally{
			if (outputStream != null){
				try {
					outputStream.close();
				} catch (IOException ex) {}
			}
		}

    }

    /**
     * Establishes staging or production mode.
     * By default production is used, if there is a "use_staging" file in the assets folder, then staging is used.
     * @return True if in staging mode, false otherwise.
     */
    public boolean useStaging(){
    	boolean exists = false;
    	try {
    	    // Only the presence of the asset matters, not its contents.
    	    context.getAssets().open("use_staging").close();
    	    exists = true;
    	} catch (Exception e) {
    	    // Not present;
    	}
        return exists;

    }

    /**
     * Get the contents of a file in the assets folder.
     * @param path Path to the file to read.
     * @return The Contents of the file, or null when unable to read it.
     * @throws RuntimeException When unable to read the file.
     */
    private String readAsset(String path) throws RuntimeException {
    	Log.i(TAG,"reading asset at path: "+path);
        AssetManager am = context.getAssets();
        
        Scanner scan = null;
        String ret = null;
        try {
            InputStream is = am.open(path);
            
            // "\\A" matches only at input start, so the whole stream is read as a single token.
            scan = new Scanner(is, "UTF-8").useDelimiter("\\A");
            // An empty asset yields null, the same result as a missing one.
            if (scan.hasNext()) {
                ret = scan.next();
            }
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
           
        } finally {
            if (scan != null) {
                scan.close();
            }
        }
        return ret;
    }
    
    /**
     * Read a File from the MASM files directory. 
     * 
     * @param path Name of the file to read.
     * @return The contents of the file, or an empty String when it is empty or cannot be read.
     */
    private String readFile(String path) {
        Scanner scan = null;
        try {
            InputStream is = context.openFileInput(path);
            // "\\A" matches only at input start, so the whole file is read as a single token.
            scan = new Scanner(is, "UTF-8").useDelimiter("\\A");
            if (scan.hasNext()) {
                return scan.next();
            }
            // An empty file and a missing file both return "", never null.
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (scan != null) {
                scan.close();
            }
        }
    }




	private boolean pullSettingsSyncronously(boolean isSync) {
		String udid = Device.getDeviceId(context);
		String response = "";
		Log.i(TAG,"pulling synchronously started");
		try {
			response = getSettings(udid, appRegistration.getTenantHandle(),appRegistration.getAppToken());
			Log.i(TAG,"pulling synchronously response is "+response);
			JSONObject data = new JSONObject(response);
			if (data.has(KEY_APP_SETTINGS)) {
				Log.i(TAG,"pulling synchronously data has app settings");
				JSONObject appSettings = data.optJSONObject(KEY_APP_SETTINGS);
				// The server sends the settings as a JSON-encoded string inside "AppSettings", not
				// as a nested object. That string is parsed again here.
				String settingStr = appSettings.optString(KEY_SETTINGS);
				JSONObject settings = new JSONObject(settingStr);
				if(!isSync){
					Log.i(TAG,"pulling synchronously is not sync");

					JSONObject currentSettings = this.getSettings();
					if(currentSettings != null){	
						// A pulled copy with a lower version than the local settings is migrated
						// into the local structure before saving. Equal or higher versions are
						// saved as pulled.
						if(currentSettings.optInt(VERSION) > settings.optInt(VERSION)){
							settings = VersionMigrator
									.migrateOldSettingsIntoNewSettings(settings,
											currentSettings, this.getSchema());
						}
					}
				}
				saveManagedSettings(settings);
				setNeedsPull(false);

				// True only when the response carried "AppSettings". Otherwise nothing is saved
				// and the method falls through to false.
				return true;
			}

			
		} catch (Exception e) {
			Log.w((TAG), "Error pulling: "+response);
		}
		return false;
	}
	/**
     * Pull settings from the MSM server.
     * When finished, a notification is sent with the result of the pull operation.
     */
    public void pullSettings() {
		synchronized (LOCK) {
			// A busy or unregistered call only sets the needs_pull flag. It still broadcasts a
			// finished notification carrying the reason.
			if(pulling || !appRegistration.isRegistered()){
				String message = !appRegistration.isRegistered() ? "Not Registered" : "Already Pulling";
				setNeedsPull(true);
				appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, message);
				return;
			}
			pulling=true;
			BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
				
				@Override
				public void run() {
					boolean success = pullSettingsSyncronously(false);
					String message = success ? "success" :"An Error Has Occurred";
					// The flag is cleared before notifying, so a listener reacting to the
					// notification can start another pull.
					pulling=false;
					Log.i("MokiASM", "pull settings completed "+message+" notification sent to "+NOTIFICATION_PULL_FINISHED);
					appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, message);
				}
			});
			
		}
		
	}
    /**
     * Query the MSM server for available settings.
     * @param udid
     *            - the unique id for this device. Provided by
     *            Device.getDeviceId(context)
     * @param tenant
     * @param appToken
     * @throws Exception 
     */
    private String getSettings(String udid, String tenant,
            String appToken) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tenant", tenant);
        params.put("token", appToken);
        params.put("UDID", udid);
        // Only settings are requested. The reply is parsed by pullSettingsSyncronously.
        params.put("settingsOnly", "true");
        return appRegistration.sendMessage(ENDPOINT_SETTINGS, "GET", params,null);
    }

    /**
     * Synchronize local and remote settings, pushing those that are newer to the MSM server.
     */
    public void syncSettings() {
    	syncSettings(false);
    }

    /**
     * Synchronize local and remote settings, pushing those that are newer to the MSM server. Force settings to sync.
     * @param updateAnyway Push new settings regardless of their version?
     */
    public void syncSettings(final boolean updateAnyway) {
    	if(appRegistration.isRegistered()){
    		synchronized (LOCK) {
    			BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
					
					@Override
					public void run() {
        					String message ="";
							try {
        						JSONObject schema = MokiASM.this.getSchema();
								JSONObject settings = new JSONObject();
								JSONObject settingsJSON = MokiASM.this.getSettings();
								// The pull overwrites local settings with the server copy without
								// migration. settingsJSON still holds the pre-pull local copy,
								// which the migrator below merges into the pulled one.
								MokiASM.this.pullSettingsSyncronously(true);
								// -1 means no schema version has been recorded. In that case the
								// schema is always pushed.
								int currentVersion = sharedPrefs.getInt(MokiASM.ASM_SCHEMA_VERSION, -1);
								if(schema.optInt(VERSION) > currentVersion  || currentVersion == -1 || updateAnyway){
									settings.putOpt(MokiASM.SCHEMA, schema.toString());
									JSONObject oldSettingsJSON = MokiASM.this.getSettings();
									settingsJSON = VersionMigrator.migrateOldSettingsIntoNewSettings(oldSettingsJSON, settingsJSON, schema);
									settings.putOpt(MokiASM.KEY_SETTINGS, settingsJSON.toString());
									String udid = Device.getDeviceId(MokiASM.this.context);
									String settingStr = settings.toString();
									MokiASM.this.saveManagedSettings(settingsJSON);
									MokiASM.this.postSettings(udid, MokiASM.this.appRegistration.getTenantHandle(), MokiASM.this.appRegistration.getAppToken(), settingStr);
									// The version is recorded once the post went through. A later sync
									// with the same schema version skips the upload unless updateAnyway
									// is true.
									MokiASM.this.sharedPrefs.edit().putInt(MokiASM.ASM_SCHEMA_VERSION, schema.optInt(VERSION)).commit();
								}
							} catch (Exception e) {
								Log.e("MokiASM", "sync Error", e);
								message = "An Error Has Occurred";
								
							}
							
						MokiASM.this.pushing=false;
						// Completion is reported on the pull-finished action. An empty message
						// means no exception was thrown.
						appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, message);
					
					}
				});
    			
    		}
    	}
    }
    /**
     * Push settings in their current format to the MSM server
     * @param settings The settings to push. If null, current settings are pushed instead.
     */
    public void pushSettings(final JSONObject settings) {
		synchronized (LOCK) {
			// A busy or unregistered call only sets the needs_push flag. It still broadcasts a
			// finished notification carrying the reason.
			if(pushing || !appRegistration.isRegistered()){
				String message = !appRegistration.isRegistered() ? "Not Registered" : "Already Pushing";
				Log.i(TAG, "not pushing settings "+message);
				setNeedsPush(true);
				appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, message);
				
				return;
			}
			pushing=true;
			BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
				
				@Override
				public void run() {
					String message ="";
					try {
						JSONObject settingsJSON = settings;
						if (settingsJSON==null){
							settingsJSON = MokiASM.this.getSettings();
						}
						JSONObject schema = MokiASM.this.getSchema();
						JSONObject settings = new JSONObject();
						// Settings and schema are each sent as JSON strings inside the outer
						// object, matching the format pull expects back.
						settings.putOpt(SETTINGS, settingsJSON.toString());
						schemaModified = false;
						settings.putOpt(SCHEMA, schema.toString());
						String udid = Device.getDeviceId(MokiASM.this.context);
						String settingStr = settings.toString();
						Log.i(TAG,"pushing settings "+settingStr);
						// Settings are saved locally before the upload, so they are kept even when
						// the post fails.
						MokiASM.this.saveManagedSettings(settingsJSON);
						// The server response is not inspected. Only an exception turns the
						// message into an error.
						MokiASM.this.postSettings(udid, MokiASM.this.appRegistration.getTenantHandle(), MokiASM.this.appRegistration.getAppToken(), settingStr);
						setNeedsPush(false);
					} catch (Exception e) {
						Log.e("MokiASM", "Push Error", e);
						message = "An Error Has Occurred";
						
					}
					MokiASM.this.pushing=false;
					appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, message);

				}
			});
			
		}
	}


    /**
     * Upload new settings to the MSM server, this method should be executed in a Thread.
     * 
     * @param udid
     *            - the unique id for this device. Provided by
     *            Device.getDeviceId(context)
     * @param tenant
     * @param appToken
     * @param settings
     *            - the new settings
     * @throws Exception 
     */
    private String postSettings(String udid, String tenant,
            String appToken, String settings) throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The body is the raw JSON text of the outer settings object.
        headers.put("Content-Type",
        "application/octet-stream");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tenant", tenant);
        params.put("token", appToken);
        params.put("UDID", udid);
        return appRegistration.sendMessage(ENDPOINT_SETTINGS, "POST", params, headers, settings);
    }

    /**
     * Check if there are any settings that have not been uploaded to the MD server.
     * If there are settings to be pushed to the remote server, this will return true and further calls to {@link #pushSettings(JSONObject)} will upload them.
     * @return True if there are any settings to be pushed to the remote server. False otherwise.
     */
    public boolean needsPush() {
		return sharedPrefs.getBoolean(NEEDSPUSH, false);
	}
	private void setNeedsPush(boolean needsPush) {
		sharedPrefs.edit().putBoolean(NEEDSPUSH, needsPush).commit();
	}
    /**
     * Check if there are any new settings from the remote server that have not been downloaded.
     * If there are settings to download from the remote server, this will return true and further calls to {@link #pullSettings()} will download them.
     * @return True if there are any settings available in the MSM server. False otherwise.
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
	
	/*
	 * Handle push notifications from the server, which may request push or pull
	 * operations.
	 */
	@Override
	public void receivedNotification(JSONObject message) {
		Log.i("MokiASM", "recievedNotification "+message);
		// optString returns "" for a missing key, so any other message is ignored without error.
		if(message.optString(NOTIFICATION_UPDATE).equals("push")) {
			pushSettings(null);
		} else if(message.optString(NOTIFICATION_UPDATE).equals("pull")){
			pullSettings();
		}
	}

	@Override
	public boolean shouldRemoveListener() {
		// The listener stays registered for every notification.
		return false;
	}


}
