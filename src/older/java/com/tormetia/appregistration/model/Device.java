/*
 * Keeps one process-wide record of this device as a JSON object, loaded from a stored device file
 * or, when none is found, filled from the platform's build, telephony, storage and Wi-Fi services.
 * The singleton's constructor runs refresh, so data is set before callers use it unless loading
 * fails before assignment. addRegistrationDetails merges an enrollment reply, creates the
 * package-prefixed device file if it is absent, then saves; save writes only when that file
 * already exists. unregister deletes the file and rebuilds data from the platform, dropping
 * everything registration added.
 */
package com.tormetia.appregistration.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tormetia.appregistration.constant.Constants;
import com.tormetia.appregistration.util.FileIO;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	
	private static final String LAST_START_TIME = "lastStartTime";

	private static final String TAG = "Device";
	
	private static final String META = "meta";

    /** Singleton Section **/
	
	private JSONObject data;
	
	private String deviceId = null;
	
    private static final Object lock = new Object();
    
    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed instance,
     * not one whose refresh is still running.
     */
    private static volatile Device sharedInstance;

    /**
     * Only the context given on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static Device sharedInstance(Context context){
        if(sharedInstance == null){
            synchronized (lock){
                if(sharedInstance == null){
                	sharedInstance = new Device(context);
                }
            }
        }
        return sharedInstance;
    }
    
    private Context context;
    
    private Device(Context context){
    	this.context = context; 
	    refresh();
    }
    
    /**
     * After the file is deleted, save does nothing until addRegistrationDetails recreates it, so
     * the rebuilt data lives only in memory.
     */
    public void unregister() {
    	// delete the saved Device instance
    	FileIO.deleteFile(context, context.getPackageName()+"."+Constants.DEVICE_FILE);
    	try {
			initializeDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    // Registration data
    private final String DEVICE_INVITE = "EnrollDeviceInvite";
	private final String INVITE_ID = "id";
	private final String TENANT_ID = "tenantid";
	private final String TENANT_HANDLE = "tenantHandle";
	private final String COMPANY_NAME = "tenantcompanyname";
	private final String FIRST_NAME = "firstname";
	private final String LAST_NAME = "lastname";
	private final String INVITE_CODE = "invitationcode";
	private final String INVITE_NAME = "invitedbyname";
	private final String DEVICE_NAME = "title";
	private final String API_TOKEN = "token";
	private final String REGISTERED = "registered";
	
	/**
	 * Caches the identifier in the field. It reads the id file and creates and saves a random UUID
	 * only when the content is missing or empty. Exceptions are swallowed, so a read that throws
	 * returns null and the next call tries again.
	 */
	public String deviceId(Context context){

		try {
			if (deviceId == null) {
				deviceId = FileIO.readFromFile(context, Constants.ID_FILE);
				if (deviceId == null || deviceId.length() == 0) {
					deviceId = UUID.randomUUID().toString();
					FileIO.saveToDisc(deviceId.getBytes(), Constants.ID_FILE, context);
				}
			}
		} catch (Exception ex) {
			
	    }	
		return deviceId;
	}
	
	/**
	 * Reads the disk on every call, without the cache. A read that throws is treated like an empty
	 * file and leads to a new UUID being saved.
	 */
	public static String getDeviceId (Context context) {
		
		byte[] bytes = null; 
		String deviceId = null;
		try {
			bytes = FileIO.retrieveFromDisc(Constants.ID_FILE, context);
			if (bytes != null && bytes.length > 0) {
				deviceId = new String(bytes);
			}
		} catch (Exception ex) {
			
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			FileIO.saveToDisc(deviceId.getBytes(), Constants.ID_FILE, context);

		}
		
		return deviceId;
	}
    
    /**
     * data is replaced before anything is gathered, so an exception partway leaves a partly filled
     * object instead of the earlier one.
     */
    private void initializeDevice() throws JSONException {

		data = new JSONObject();

		String AndroidVersion = android.os.Build.VERSION.RELEASE;
		String Model = android.os.Build.MODEL;
		
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        int cellularTech = tMgr.getPhoneType();
		String serialId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// get available and total HDD size

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		
		// Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
		// blocks is 4,096,000,000, beyond the int range.
		long totalSizeSD = (long) stat.getBlockSize()*(long) stat.getBlockCount();
		
		long availableSizeSD = (long) stat.getBlockSize()*(long) stat.getAvailableBlocks();

		long totalSizeInternal;
		long availableSizeInternal; 
		
		StatFs statInternal = new StatFs(android.os.Environment.getDataDirectory().getPath());
		
			totalSizeInternal = (long) statInternal.getBlockSize()*(long) statInternal.getBlockCount();
			
			availableSizeInternal = (long) statInternal.getBlockSize()*(long) statInternal.getAvailableBlocks();
		
		// get mac address

		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInf = wifiMan.getConnectionInfo();
	    String macAddr = wifiInf.getMacAddress();
		data.put("UDID", getDeviceId(context));

	    // The name keeps the MAC from index 9 on, without colons and in lower case:
	    // "AA:BB:CC:DD:EE:FF" gives "ddeeff". With no MAC the key is never set and getDeviceName
	    // returns "".
	    if(macAddr != null && macAddr.length()>0)
	    	data.put(DEVICE_NAME, macAddr.substring(9).replace(":", "").toLowerCase());
		data.put("osVersion",AndroidVersion);
	    data.put("model",Model);
	    data.put("phoneNumber", phoneNumber);
	    data.put("platform","Android");
	    data.put("serialNumber",serialId);
	    // Starts false; setRegistered changes it only in memory.
	    data.put(REGISTERED, false);

	    data.put("Model",android.os.Build.MODEL);
		data.put("ProductName",android.os.Build.PRODUCT);
		data.put("BuildVersion",android.os.Build.DEVICE);
		// Free bytes of the data directory and external storage are summed and divided by 1024^3:
		// 2147483648 plus 1073741824 bytes gives "3.0".
		data.put("AvailableDeviceCapacity",String.valueOf(
				(double) (availableSizeInternal+availableSizeSD)/ (double)(((long) 1024)*((long) 1024)*((long) 1024))));
		data.put("DeviceCapacity",String.valueOf(
				(double) (totalSizeInternal+totalSizeSD)/(double)(((long) 1024)*((long) 1024)*((long) 1024))));
		data.put("CurrentCarrierNetwork",tMgr.getNetworkOperatorName());
		data.put("CurrentMCC",tMgr.getNetworkCountryIso());
		data.put("CurrentMNC",tMgr.getNetworkOperator());
		data.put("ICCID",tMgr.getSimSerialNumber());
		data.put("IMEI",tMgr.getDeviceId());
		data.put("IsRoaming",tMgr.isNetworkRoaming());
		data.put("ModemFirmwareVersion",tMgr.getDeviceSoftwareVersion());
		data.put("SIMCarrierNetwork",tMgr.getSimOperatorName());
		data.put("SIMMCC",tMgr.getSimCountryIso());
		data.put("SIMMNC",tMgr.getSimOperator());
		data.put("SubscriberCarrierNetwork",tMgr.getSimOperatorName());
		data.put("SubscriberMCC",tMgr.getSimCountryIso());
		data.put("SubscriberMNC",tMgr.getSimOperator());
		// Stored as the string "true" or "false", not a JSON boolean.
		data.put("JailBroken",hasRootPermission());

		data.put("WiFiMAC",macAddr);
	    data.put("CellularTechnology",String.valueOf(cellularTech));
		
	}

	/**
	 * Does the device have root permission?
	 * @return If device has root permission, this method returns "true".
	 * Else it returns "false".
	 */
	public static String hasRootPermission()
	{
		String hasRoot="true";
		// Either su path existing gives "true"; any exception while checking gives "false".
		try{
		// Check if /system/bin/su or /system/xbin/su exist
		// if they exist, the device has been rooted
		{
			File filepath = new File("/system/bin/su");
			if (filepath.exists())
				hasRoot="true";
			else
			{
				filepath = new File("/system/xbin/su");
				if (filepath.exists())
					hasRoot="true";
				else
					hasRoot="false";
			}
		}
	}catch (Exception ex)
	{
		hasRoot="false";
	}
	return hasRoot;
		
	}
	
	
	public void addRegistrationDetails(String details) throws JSONException {
		JSONObject json = new JSONObject(details);
		// getJSONObject throws if the invite object is missing, before any field changes. Missing
		// fields inside it are stored as "" through optString; the invite code and token are not
		// copied here.
		json = json.getJSONObject(DEVICE_INVITE);
		Log.i(TAG, "add registration details: "+details);
		addProperty(INVITE_ID, json.optString(INVITE_ID));
		addProperty(TENANT_ID, json.optString(TENANT_ID));
		addProperty(TENANT_HANDLE, json.optString(TENANT_HANDLE));
		addProperty(COMPANY_NAME, json.optString(COMPANY_NAME));
		addProperty(FIRST_NAME, json.optString(FIRST_NAME));
		addProperty(LAST_NAME,json.optString(LAST_NAME));
		addProperty(INVITE_NAME,json.optString(INVITE_NAME));
		// The file is created first because save writes only to an existing file.
		if(!deviceFileExists()){
			createDeviceFile();
		}
		save();
	}
	
	/**
	 * Not persisted; a later save is needed to keep the flag.
	 */
	public void setRegistered(){
		try {
			data.putOpt(REGISTERED, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setMetaData(String metaData) {
		addProperty(META, metaData);
	}
	
	/**
	 * Unlike the other getters, returns null rather than "" when the key is absent, because
	 * getString throws and the exception is swallowed.
	 */
	public String getMetaData() {
		String data = null;
		try {
			data = this.data.getString(META);
		} catch (Exception ex) {
			
		}
		return data;
	}
	
	public boolean getRegistered(){
		return data.optBoolean(REGISTERED);
	}
	
	public void removeRegistrationDetails() {
		unregister();
	}
	
	/**
	 * Based on tenant handle and id being non-empty, not on the registered flag.
	 */
	public boolean isRegistered() {
		String tenantHand = getTenantHandle();
		String tenantId = getTenantId();
		
		return !tenantHand.equals("") && !tenantId.equals("");
	}
	
	public String getInviteId() {
		return data.optString(INVITE_ID);
	}
	
	public String getTenantId() {
		return data.optString(TENANT_ID);
	}
	
	public String getTenantHandle() {
		return data.optString(TENANT_HANDLE);
	}
	
	public String getCompanyName(){
		return data.optString(COMPANY_NAME);
	}

	
	public String getFirstName() {
		return data.optString(FIRST_NAME);
	}
	
	public String getLastName() {
		return data.optString(LAST_NAME);
	}
	
	public String getInviteName() {
		return data.optString(INVITE_NAME);
	}
	
	public String getInviteCode() {
		String inviteCode = data.optString(INVITE_CODE); 
		if (inviteCode.contains("@")) {
			inviteCode = inviteCode.substring(1);
		}
		return inviteCode;
	}
	
	public String getFullInviteCode() {
		return data.optString(INVITE_CODE);
	}


    public void setInviteCode(String inviteCode){
		this.addProperty(INVITE_CODE, inviteCode);
    }


	public String getDeviceName() {
		return data.optString(DEVICE_NAME);
	}
	
	public void setRegId(String regid) throws JSONException {
		this.data.put(Constants.GCMREGID, regid);
	}
	
	public String getRegId() {
		return data.optString(Constants.GCMREGID);
	}
	
	/**
	 * Saves at once, unlike the other setters. putOpt ignores a null token, so the previous one
	 * stays.
	 */
	public void setApiToken(String apiToken){
		try {
			data.putOpt(API_TOKEN, apiToken);
			save();
		} catch (JSONException e) {}
	}
	
	public String getApiToken() {
		return data.optString(API_TOKEN);
	}
	
	/**
	 * Changes memory only; exceptions are swallowed.
	 */
	public void addProperty(String key, String value) {
		try {
			data.put(key, value);
		} catch (Exception ex) {}
	}
	
	public Object getProperty(String key) throws JSONException {
		return data.get(key);
	}
	
	/**
	 * Returns the live object, so changes made through it alter this instance.
	 */
	public JSONObject getData() {
		return data;
	}
	
	public void setData(JSONObject data) {
		this.data = data;
	}
	
	@Override
	public String toString(){
		return data.toString();
	}
	
	public long lastStartTime(){
		return data.optLong(LAST_START_TIME);
	}
	
	public void setlastStartTime(long time){
		try {
			data.putOpt(LAST_START_TIME, time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Failures are logged, not thrown; callers get no signal that nothing was written.
	 */
	public void save(){
		try {
			if(deviceFileExists()){
				boolean result = FileIO.writeToFile(context, data.toString(), context.getPackageName()+"."+Constants.DEVICE_FILE);
				Log.i(TAG, "save function " + result);
			}
		} catch (Exception ex){
			Log.e(TAG, "Exception saving device information: " + ex.getLocalizedMessage(), ex);
		}
	}
	/**
	 * Writing an empty string is enough to make the existence check in save pass.
	 */
	private void createDeviceFile(){
		try {
			FileIO.writeToFile(context, "", context.getPackageName()+"."+Constants.DEVICE_FILE);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not create device file");
		}

	}
	
	/**
	 * Checks under external storage plus the storage path for the package-prefixed name.
	 */
	private boolean deviceFileExists(){
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + Constants.STORAGE_PATH);
		File file = new File(dir, context.getPackageName()+"."+ Constants.DEVICE_FILE);
		return file.exists();
	}
	
	public void setNickName(String nickname){
		if(data != null){
			try {
				data.put("nickname", nickname);
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * Wraps the record as {"Device": data}.
	 */
	public JSONObject getDevice(){
		JSONObject json = new JSONObject();
		try {
			json.put("Device",data);
		} catch (JSONException e) {}
		return json;
	}
	
	/**
	 * Moves from the unprefixed file name to the package-prefixed one. If both exist, the prefixed
	 * content wins and the unprefixed file is deleted; if only the unprefixed one exists, its
	 * content is used and the file is kept; otherwise only the prefixed file is read.
	 */
	public void refresh(){
		try {
			String device = FileIO.readFromFile(context, Constants.DEVICE_FILE);
			if(device != null){
				String path = context.getPackageName();
				String prefixedDevice = FileIO.readFromFile(context, path+"."+Constants.DEVICE_FILE);
				if(prefixedDevice != null){
					device = prefixedDevice;
					FileIO.deleteFile(context, Constants.DEVICE_FILE);
				}
			} else {
				String path = context.getPackageName();
				device = FileIO.readFromFile(context, path+"."+Constants.DEVICE_FILE);
			}
			
			// the stored device data holds the API token, so only its presence is logged
			Log.i(TAG, "creation "+ (device != null));

			// No stored record at all, so data is rebuilt from the platform.
			if (device == null) {	          
				Log.i(TAG, "init device");
				initializeDevice();
			} else {
				// A parse failure is logged in the catch and leaves data as it was.
				data = new JSONObject(device);
			}
		} catch(Exception ex){
			Log.e(TAG, "Error creating device", ex);
		}
	}
}
