/*
 * Keeps one process-wide JSON record of the device. On first use it loads the record from a
 * package-prefixed file through FileIO, or builds a fresh one from hardware, telephony, storage
 * and Wi-Fi readings. Setters write registration details, invite code, tokens and metadata into
 * that same JSONObject, and getters read them back. save writes the whole object as text to the
 * package-prefixed file. Most setters change memory only, so save must follow for a change to
 * survive a restart; addRegistrationDetails and setApiToken call save themselves.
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

import com.tormetia.appregistration.util.FileIO;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	/**
	 * Created lazily by sharedInstance. It is volatile so that the double-checked lock publishes a
	 * fully built object to other threads.
	 */
	private static volatile Device sharedInstance; 
	
	private Context context;
	
	private JSONObject data;
	
	/**
	 * initializeDevice stores the shortened MAC under this key, and getSupportID reads it back
	 * from here.
	 */
	private static final String SUPPORT_ID = "title";
	
	private static final String CONTACT_NUMBER = "contactNumber";
	
	private String deviceId = null;
	
	private static final String TAG = "Device";
	
	private final String DEVICE_INVITE = "EnrollDeviceInvite";
	
	private final String INVITE_ID = "id";
	private final String TENANT_ID = "tenantid";
	private final String TENANT_HANDLE = "tenantHandle";
	private final String COMPANY_NAME = "tenantcompanyname";
	private final String FIRST_NAME = "firstname";
	private final String LAST_NAME = "lastname";
	private final String INVITE_CODE = "invitationcode";
	private final String INVITE_NAME = "invitedbyname";
	private final String DEVICE_NAME = "nickname";
	private final String API_TOKEN = "token";
	private final String REGISTERED = "registered";
	private final static String META = "meta";
	private final static String LAST_START_TIME = "lastStartTime";
	private static final Object lock = new Object();
	
	/**
	 * The Context passed on the first call is kept for the life of the process, and later calls
	 * ignore their argument.
	 */
	public static Device sharedInstance(Context context)
    {

        if (Device.sharedInstance == null)
        {
            synchronized(lock)
            {
                if (Device.sharedInstance == null)
                {
                	Device.sharedInstance = new Device(context);
                }
            }
        }

        return Device.sharedInstance;

    }
	
	private Device(Context context) {
		this.context = context;
		
		// Loads or builds data at once, so getters find a record right after construction unless
		// refresh caught an error.
		refresh();
	}
	
	
	
	
	/**
	 * Deletes the package-prefixed file used by save; the rebuilt data stays in memory until save
	 * is called.
	 */
	public void unregister() {
		FileIO.deleteFile(context, context.getPackageName() + "." + "mdmDevice");
		try {
			// Replaces the record with freshly gathered device facts. This drops the tenant,
			// invite, token and meta fields and resets registered to false.
			initializeDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Caches the id in the field after the first successful call. It reads the id file, and when
	 * that is missing or empty it generates a random UUID and writes it so the value stays the
	 * same later. Any exception is swallowed, so the result can be null.
	 */
	public String deviceId(Context context) {

		try {
			if (deviceId == null) {
				deviceId = FileIO.readFromFile(context, "id");
				
				if (deviceId == null || deviceId.length() == 0) {
					deviceId = UUID.randomUUID().toString();
					FileIO.saveToDisc(deviceId.getBytes(), "id", context);
				}
			}
		}catch(Exception ex) {
		
		}
		return deviceId;
	}

	/**
	 * Static variant with no caching that reads the id bytes on each call. A read exception is
	 * treated like an empty file, and in that case a new random UUID is created and stored.
	 */
	public static String getDeviceId(Context context) {

		String deviceId = null;

		try {
			byte[] deviceIdBytes = FileIO.retrieveFromDisc("id", context);

			if (deviceIdBytes != null && deviceIdBytes.length > 0) {
				deviceId = new String(deviceIdBytes);
			}
		} catch (Exception ie) {

		}

		if (deviceId == null || deviceId.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			FileIO.saveToDisc(deviceId.getBytes(), "id", context);
		}

		return deviceId;
	}

	/**
	 * Every reading is taken before the first put. A NullPointerException from any of them is
	 * logged and leaves data as an empty object rather than null.
	 */
	private void initializeDevice() throws JSONException {
		
		try{
			
			
			data = new JSONObject();
			
			String AndroidVersion = android.os.Build.VERSION.RELEASE;
			String Model = Build.MODEL;
			TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = tMgr.getLine1Number();
			
			
			int cellularTech = tMgr.getPhoneType();
			
			String serialId = Settings.Secure.getString(context.getContentResolver(), 
	                Settings.Secure.ANDROID_ID); 
			
		    StatFs statSD = new StatFs(Environment.getExternalStorageDirectory().getPath());
		    // Bytes equal block size times block count. Both are widened to long before
		    // multiplying so that large volumes do not overflow int.
		    long totalSizeSD = (long) statSD.getBlockSize()
		            * (long) statSD.getBlockCount();
		    long availableSizeSD = (long) statSD.getBlockSize()
		            * (long) statSD.getAvailableBlocks();
		    
		    StatFs statInternal = new StatFs(Environment.getDataDirectory().getPath());
		    long totalSizeInternal = (long) statInternal.getBlockSize()
		            * (long) statInternal.getBlockCount();
		    long availableSizeInternal = (long) statInternal.getBlockSize()
		            * (long) statInternal.getAvailableBlocks();
		    
		    WifiManager wifiMan = (WifiManager) context.getSystemService(
		            Context.WIFI_SERVICE);
		    WifiInfo wifiInf = wifiMan.getConnectionInfo();
		    String macAddr = wifiInf.getMacAddress();
		        
			// Uses the stored id, or a newly stored one, so the UDID stays the same when the
			// record is rebuilt by unregister.
			data.put("UDID",getDeviceId(context));
			
			// For "AA:BB:CC:DD:EE:FF", substring(9) gives "DD:EE:FF", which is stored as "ddeeff".
			if(macAddr != null && macAddr.length()>0)
			{
				// last three octets of the MAC address, without separators
				data.put(SUPPORT_ID, macAddr.substring(9).replace(":", "").toLowerCase());
			}
			data.put("osVersion", AndroidVersion);
			data.put("model",Model);
			data.put("phoneNumber", phoneNumber);
			data.put("platform", "Android");
			
			data.put("serialNumber", serialId);
			
			// The record starts unregistered. setRegistered flips this flag and getRegistered
			// reads it.
			data.put(REGISTERED, false);
			
			data.put("Model", Build.MODEL);
			data.put("ProductName", Build.PRODUCT);
			data.put("BuildVersion", Build.DEVICE);
			
			// capacities are reported in GiB
			double value = (availableSizeInternal + availableSizeSD);
			// Available internal and external bytes are summed and divided by 2^30. For example,
			// 16106127360 bytes gives 15.0, stored as the string "15.0".
			value = (value / 1073741824);
			data.put("AvailableDeviceCapacity", String.valueOf(value));
			
			
			double bytesAvailable = (totalSizeInternal + totalSizeSD);
			bytesAvailable = (bytesAvailable / 1073741824);
			data.put("DeviceCapacity", String.valueOf(bytesAvailable));
			
			data.put("CurrentCarrierNetwork", tMgr.getNetworkOperatorName());
			data.put("CurrentMCC", tMgr.getNetworkCountryIso());
			data.put("CurrentMNC", tMgr.getNetworkOperator());
			data.put("ICCID", tMgr.getSimSerialNumber());
			data.put("IMEI", tMgr.getDeviceId());
			data.put("IsRoaming", tMgr.isNetworkRoaming());
			data.put("ModemFirmwareVersion", tMgr.getDeviceSoftwareVersion());
			data.put("SIMCarrierNetwork", tMgr.getSimOperatorName());
			data.put("SIMMCC", tMgr.getSimCountryIso());
			data.put("SIMMNC", tMgr.getSimOperator());
			data.put("SubscriberCarrierNetwork", tMgr.getSimOperatorName());
			data.put("SubscriberMCC", tMgr.getSimCountryIso());
			data.put("SubscriberMNC", tMgr.getSimOperator());
			// Stored as the string "true" or "false", not as a JSON boolean.
			data.put("JailBroken", hasRootPermission());
			data.put("WiFiMAC", macAddr);
			data.put("CellularTechnology", String.valueOf(cellularTech));
			
		}catch (NullPointerException nullEx) {
			Log.e(TAG, nullEx.getMessage(), nullEx);
		}
	}

	/**
	 * Checks for an su file at two system paths in order. It returns "true" on the first one
	 * found, and "false" when neither exists or the checks throw.
	 */
	public static String hasRootPermission(){
		String isRooted = "true";
        try{
            File file = new File("/system/bin/su");
            if(file.exists())
            {
                return isRooted;
            }
            else
            {
                file = new File("/system/xbin/su");
                if(file.exists())
                {
                    return isRooted;
                }
                else
                {
                    isRooted = "false";
                    return isRooted;
                }

            }
        }catch (Exception e)
        {
            isRooted = "false";
            return isRooted;
        }

    }
	
	
	/**
	 * Expects JSON whose EnrollDeviceInvite member holds the invite. Bad JSON or a missing member
	 * throws JSONException before anything changes. optString stores absent fields as empty
	 * strings, which isRegistered treats as unregistered. The invitation code and nickname are not
	 * copied here.
	 */
	public void addRegistrationDetails(String details) throws JSONException {
		JSONObject registrationDetails = new JSONObject(details);
		
		registrationDetails = registrationDetails.getJSONObject(DEVICE_INVITE);
		
		Log.i(TAG, "add registration details");
		
		addProperty(INVITE_ID, registrationDetails.optString(INVITE_ID));

		addProperty(TENANT_ID, registrationDetails.optString(TENANT_ID));
		addProperty(TENANT_HANDLE, registrationDetails.optString(TENANT_HANDLE));
		addProperty(COMPANY_NAME, registrationDetails.optString(COMPANY_NAME));
		addProperty(FIRST_NAME, registrationDetails.optString(FIRST_NAME));
		addProperty(LAST_NAME, registrationDetails.optString(LAST_NAME));
		addProperty(INVITE_NAME, registrationDetails.optString(INVITE_NAME));
		
		// save performs the same check, so this call only creates the file earlier.
		if (!deviceFileExists()) {
			createDeviceFile();
		}
		
		save();
	}
	
	/**
	 * Changes memory only, so call save to persist it.
	 */
	public void setRegistered() {
		try {
			data.putOpt(REGISTERED, true);
		}catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public void setMetaData(String metaData) {
		addProperty(META, metaData);
	}
	/**
	 * Returns null instead of throwing when meta is absent.
	 */
	public String getMetaData() {
		try {
			return data.getString(META);
		}catch (Exception ex) {
			return null;
		}
	}
	
	public boolean getRegistered() {
		return data.optBoolean(REGISTERED);
	}
	
	public void removeRegistrationDetails() {
		unregister();
	}
		
	/**
	 * True only when both the tenant handle and the tenant id are non-empty. It does not look at
	 * the registered flag.
	 */
	public boolean isRegistered() {
		String tenantHandle = getTenantHandle();
		String tenantId = getTenantId();
		
		if (!tenantHandle.equals("") && !tenantId.equals("")) {
			return true;
		}
		else {
			return false;
		}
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
	
	public String getCompanyName() {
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
		String invitationCode = data.optString(INVITE_CODE);
		if (invitationCode.contains("@")) {
			invitationCode = invitationCode.substring(1);
		}
		return invitationCode;
	}
	
	public String getFullInviteCode() {
		return data.optString(INVITE_CODE);
	}
	
	public void setInviteCode(String inviteCode) {
		addProperty(INVITE_CODE, inviteCode);
	}
	
	public String getDeviceName() {
		return data.optString(DEVICE_NAME);
	}
	
	/**
	 * Unlike most setters, this lets JSONException reach the caller and does not save.
	 */
	public void setRegId(String regid) throws JSONException {
		data.put("gcmregid", regid);
	}
	
	public String getRegId() {
		return data.optString("gcmregid");
	}
	
	/**
	 * Saves at once, unlike most setters. A JSONException is ignored and nothing is saved.
	 */
	public void setApiToken(String apiToken) {
		try {
			data.putOpt(API_TOKEN, apiToken);
			save();
		}catch (JSONException exception) {
		}
	}
	
	public String getApiToken() {
		return data.optString(API_TOKEN);
	}
	
	/**
	 * Any exception from put is swallowed, so a failed put silently leaves the record unchanged.
	 */
	public void addProperty(String key, String value) {
		try {
			data.put(key, value);
		}catch (Exception ex) {
			
		}
	}
	
	public Object getProperty(String key) throws JSONException {
		return data.get(key);
	}
	
	/**
	 * Returns the live object, so a caller's changes alter this record directly.
	 */
	public JSONObject getData() {
		return data;
	}
	
	/**
	 * Replaces the record wholesale, and nothing is written until save runs.
	 */
	public void setData(JSONObject data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		return data.toString();
	}
	
	/**
	 * Returns 0 when the time was never set.
	 */
	public long lastStartTime() {
		return data.optLong(LAST_START_TIME);
	}
	
	public void setlastStartTime(long lastStartTime) {
		try {
			data.putOpt(LAST_START_TIME, lastStartTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole record as JSON text. Any exception is logged and swallowed, so a caller
	 * cannot tell whether the write succeeded.
	 */
	public void save() {
		
		try {
			if (!deviceFileExists()) {
				createDeviceFile();
			}
			
			Log.i(TAG, "save function " + FileIO.writeToFile(context, data.toString(), context.getPackageName() + "." + "mdmDevice"));
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception saving device information: " + ex.getLocalizedMessage(), ex);
		}
	}
	
	private void createDeviceFile() {
		try {
			FileIO.writeToFile(context, "", context.getPackageName() + "." + "mdmDevice");
		}
		catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not create device file");
		}
	}
	
	/**
	 * Looks for the package-prefixed name inside a fixed folder under external storage.
	 */
	private boolean deviceFileExists() {
		
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File deviceFile = new File(root + "/MokiMDM/", context.getPackageName() + "." + "mdmDevice");
		
		return deviceFile.exists();
	}
	 
	public void setNickName(String nickName) {
		if (data != null) {
			try {
				data.put("nickname", nickName);
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Wraps the live record under one Device key, giving {"Device": {...}}.
	 */
	public JSONObject getDevice() {
		
		JSONObject deviceObj = new JSONObject();
		 		
		try {
			deviceObj.put("Device", data);
		}
		catch (JSONException e) {
	
		}
		
		return deviceObj;
	}
	
	
	/**
	 * Prefers the package-prefixed file. If both files exist, the prefixed text wins and the
	 * unprefixed file is deleted. If only the unprefixed file exists, its text is used and the
	 * file stays. If neither exists, a fresh record is built. Any error, including unparseable
	 * text, is logged and leaves data as it was.
	 */
	public void refresh()  {

		try {
			String deviceString = FileIO.readFromFile(context, "mdmDevice");
			
			//if old device format is present, delete it
			if (deviceString != null) {
				String prefixedDeviceString = FileIO.readFromFile(context, context.getPackageName() + "." + "mdmDevice");
				
				if (prefixedDeviceString != null) {
					deviceString = prefixedDeviceString;
					FileIO.deleteFile(context, "mdmDevice");
				}
			}
			else {
				deviceString = FileIO.readFromFile(context, context.getPackageName() + "." + "mdmDevice");
			}

			Log.i(TAG, "creation " + (deviceString != null));
			
			
			if(deviceString == null ) {
				//new device always init
				Log.i(TAG, "init device");
				initializeDevice();
			}
			else{
				data = new JSONObject(deviceString);
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Error creating device", ex);
		}
	}
	
	public String getUdid() {
		return data.optString("UDID");
	}

	/**
	 * Also replaces the cached id returned by deviceId(Context), but the id file is not rewritten.
	 */
	public void setUdid(String udid) {
		addProperty("UDID", udid);
		deviceId = udid;
	}

	public String getSupportID()
	{
		return data.optString(SUPPORT_ID);
	}
	
	public String getContactNumber(){
		return data.optString(CONTACT_NUMBER);
	}
	
	public void setContactNumber(String contact){
		addProperty(CONTACT_NUMBER, contact);
	}
	
}
