/*
 * Builds a one-time snapshot of an Android device's state for reporting, wrapped in a Log holder
 * that carries a local id. Constructing Log with a Context creates a DeviceStatus, whose
 * constructor does the work in sequence: it queries Wi-Fi, battery, device-policy, settings, NFC,
 * network, process, CPU, clock, connectivity, root, location and cell-signal sources, and stores
 * each reading in a field. That constructor also builds the inner MemoryStats and Storage objects,
 * which hold RAM figures from /proc/meminfo and flash figures from StatFs, both in megabytes.
 * Fields marked @Expose are the ones Gson writes when it is set to require that annotation, so the
 * capitalized field names become the JSON keys; the id fields carry no annotation.
 */
package com.tormetia.aem.data.model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.annotations.Expose;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

public class Log implements Serializable{

	/**
	 * Log tag used by MemoryStats when reading /proc/meminfo fails.
	 */
	private static final String TAG = "Log";
	private long id;
	@Expose
	private DeviceStatus DeviceStatus;

	private static final long serialVersionUID = -7340295432612061536L;
	
	/**
	 * Bytes per megabyte (1024 × 1024); Storage divides its byte totals by it.
	 */
	public static final int TO_MEGABYTES = 1048576;
	

	/**
	 * Leaves DeviceStatus null until setDeviceStatus is called.
	 */
	public Log(){
	}
	public Log(Context context){
		// DeviceStatus is a non-static inner class, so it must be created through an outer
		// instance; this.new binds it to this Log.
		DeviceStatus = this.new DeviceStatus(context);

	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public DeviceStatus getDeviceStatus() {
		return DeviceStatus;
	}
	public void setDeviceStatus(DeviceStatus deviceStatus) {
		DeviceStatus = deviceStatus;
	}

	/**
	 * Each instance keeps a reference to its enclosing Log, and its own inner classes MemoryStats
	 * and Storage in turn need a DeviceStatus instance to be created.
	 */
	public class DeviceStatus{
		private long id;
		@Expose
		private double BatteryLevel;
		@Expose
		private String BatteryStatus;
		@Expose
		private String CellIPAddress;
		@Expose
		private String KnownProcesses[];
		@Expose
		private float ProcessorLoad;
		@Expose
		private float DeviceUptime;
		@Expose
		private String WiFiIPAddress;
		@Expose
		private String WiFiMAC;
		@Expose
		private float CellSignalStrength;
		@Expose
		private float WifiSignalStrength;
		@Expose
		private Log.DeviceStatus.MemoryStats Memory;
		@Expose
		private String ReachabilityStatus;
		@Expose
		private String TimeStamp;
		@Expose
		private String JailBroken;
		/**
		 * Fixed string sent with every snapshot; nothing in this class changes it.
		 */
		@Expose
		private String SDKVersion = "beta-1.1";
		/**
		 * These flags start false and are set only when the matching check in the constructor
		 * succeeds, so a failed or skipped check reports false.
		 */
		@Expose
		private boolean DiscEncryptionEnabled = false;
		@Expose
		private boolean PasswordEnabled = false;
		@Expose
		private boolean NonMarketAppsEnabled = false;
		@Expose
		private boolean UsbDebuggingEnabled = false;
		@Expose
		private boolean NFCEnabled = false;
		@Expose
		private String wifiSecurityLevel;
		@Expose
		private String gcmregid;
		@Expose
		private String Location;
		@Expose
		private String SSID;
		@Expose
		private String Crash;
		@Expose
		private String OSVersion;
		@Expose
		private String AppVersion;
		@Expose
		private long AppUptime;
		@Expose
		private DeviceStatus.Storage Storage;
		
		/**
		 * Leaves every reading at its default; only the Context constructor gathers data.
		 */
		public DeviceStatus(){
			
		}
		
		/**
		 * Collects every reading once, at construction, and nothing refreshes it later, so the
		 * object is a point-in-time snapshot. Construction blocks: findProcessorLoad sleeps about
		 * 360 ms and executeTop starts and reads an external process.
		 */
		public DeviceStatus(Context context){

			LocationInfo locationInfo = LocationInfo.getInstance(context);
			SignalStrengthInfo signalStrengthInfo = SignalStrengthInfo.getInstance(context);
			
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInf = wifiMan.getConnectionInfo();
			WiFiMAC = wifiInf.getMacAddress();
		    SSID = wifiInf.getSSID();
		    Device device = Device.sharedInstance(context);
		    gcmregid = device.getRegId();
		    // Wall-clock time since device.lastStartTime(), divided by 1000 with integer division,
		    // so a difference of 125999 gives 125.
		    AppUptime = (System.currentTimeMillis() - device.lastStartTime()) / 1000;

		    List<ScanResult> results = wifiMan.getScanResults();
		    
		    // Stays 0 when there are no scan results or none of them matches the connected SSID.
		    WifiSignalStrength = 0;

		    if(results != null)
			    for(ScanResult network : results){ 
		    		// getSSID can return the name wrapped in double quotes while scan results hold
		    		// it bare, so both forms are compared. If several access points share the
		    		// SSID, the last match decides wifiSecurityLevel.
		    		if(network.SSID.equals(SSID) || ("\"" + network.SSID + "\"").equals(SSID)){
						wifiSecurityLevel	= network.capabilities;
						// Five levels, 0 to 4: the scan's level is the RSSI in dBm, not a count.
						int level = WifiManager.calculateSignalLevel(wifiMan.getConnectionInfo().getRssi(), 5);
						
						// ratio is the level as a percentage of the top level 4, and the
						// thresholds map it straight back: level 3 gives 300 / 4 = 75, which lands
						// in the >= 75 branch and stores 3.
						int ratio = (level * 100) / 4;
						if (ratio >= 100) {
							WifiSignalStrength = 4;
						} 
						else if (ratio >= 75) {
							WifiSignalStrength = 3;
						} 
						else if (ratio >= 50) {
							WifiSignalStrength = 2;
						} 
						else if (ratio >= 25) {
							WifiSignalStrength = 1;
						} 
						else {
							WifiSignalStrength = 0;
						}	    				
		    		}
			    } 
		    

		    
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver registers nothing and just returns the last sticky
			// ACTION_BATTERY_CHANGED intent; status is read here but used further down.
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			
			
			// The encryption and password checks need this app to be an active device admin. Any
			// RuntimeException, such as a SecurityException, is swallowed, and both flags then
			// stay false.
			try{
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName adminComponent = new ComponentName(context, AdminReceiver.class);
				if (devicePolicyManager.isAdminActive(adminComponent)){
					DiscEncryptionEnabled = devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
					setIsPasswordEnabled(devicePolicyManager, adminComponent);
				}
			}
			catch (RuntimeException ex){
			}
			
			OSVersion =  Build.VERSION.RELEASE;
			try {
				// If the package lookup fails, AppVersion stays null.
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				AppVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			handleSettingsPollForPreJellyBeanMr1(context);
			// getDefaultAdapter returns null on devices without NFC, and NFCEnabled then stays
			// false.
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
			if (nfcAdapter != null){
				NFCEnabled = nfcAdapter.isEnabled();
			}
			// A missing EXTRA_STATUS reads as -1 and, like the discharging and not-charging
			// states, falls through to "Unplugged".
			if(status == BatteryManager.BATTERY_STATUS_CHARGING)
			    BatteryStatus = "Charging";
			
			else if(status == BatteryManager.BATTERY_STATUS_FULL)
				BatteryStatus = "Charged";
			
			else
				BatteryStatus = "Unplugged";
			float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Fraction of full charge, not a percentage: level 45 with scale 100 gives 0.45.
			BatteryLevel = level / scale;
			Memory = new DeviceStatus.MemoryStats(context);
			Storage = new DeviceStatus.Storage();
			WiFiIPAddress = getNetAddresses();
			
			// Both addresses come from one lookup, the first non-loopback address on any
			// interface, whichever network that interface belongs to.
			CellIPAddress = WiFiIPAddress;
			
			// uptimeMillis excludes time in deep sleep; the long division truncates to whole
			// seconds before widening to float, so 90500 ms becomes 90.0.
			DeviceUptime = SystemClock.uptimeMillis() / 1000;
			
			// executeTop returns only the first non-empty line of top's output ("" when it has none),
			// which is split on commas.
			KnownProcesses = executeTop().split(",");
			
			// Takes about 360 ms, the pause between its two /proc/stat reads.
			ProcessorLoad = findProcessorLoad();

			// The zone is set to UTC so that the literal Z suffix matches the formatted time.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			TimeStamp = dateFormatter.format(new Date());

			ReachabilityStatus = getReachability(context);
			JailBroken = hasRootPermission();
			
			Location loc = locationInfo.getCurrentLocation();
			// With no known fix, Location stays null; otherwise it is "latitude,longitude" in
			// decimal degrees as Double's toString prints them.
			if (loc != null){
				Location = loc.getLatitude()+ "," + loc.getLongitude();
			}
			CellSignalStrength = signalStrengthInfo.getCurrentSignalStrength();
		}
		
		/**
		 * A setting that reads as null leaves its flag false; "1" means enabled and any other
		 * value means disabled.
		 */
		private void handleSettingsPollForPreJellyBeanMr1(Context context){
			String result;
			result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
			if (result != null){
				NonMarketAppsEnabled = result.equals("1");
			}
			result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
			if (result != null){
				UsbDebuggingEnabled = result.equals("1");
			}
		}
		
		// Temporarily raises the required quality to test the current password, then restores it
		private void setIsPasswordEnabled(DevicePolicyManager devicePolicyManager, ComponentName adminComponent){
			// Only reached after isAdminActive succeeds, because these calls need an active admin.
			// With quality SOMETHING, isActivePasswordSufficient is true when any password, PIN or
			// pattern is set.
			int previousQuality = devicePolicyManager.getPasswordQuality(adminComponent);
			devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			PasswordEnabled = devicePolicyManager.isActivePasswordSufficient();
			devicePolicyManager.setPasswordQuality(adminComponent, previousQuality);
		}

		/**
		 * Returns "true" if an su binary exists at either of two fixed paths, and "false"
		 * otherwise or if the file check throws; the result is a string, not a boolean.
		 */
		public  String hasRootPermission() {
			boolean rooted = true;
		    try {
		        File su = new File("/system/bin/su");
		        if (su.exists() == false) {
			         su = new File("/system/xbin/su");
			         if (su.exists() == false) {
			                rooted = false;
		         }
		        }
		    } catch (Exception e) {
		            rooted = false;
		    }
		    	return rooted ? "true" : "false";
		}
		/**
		 * Closing the reader and destroying the process in finally stops top, which would
		 * otherwise keep running and refreshing. At end of output the method returns "" rather
		 * than null, so the caller's split never sees null.
		 */
		private String executeTop()
		{
		    java.lang.Process p = null;
		    BufferedReader in = null;
		    String returnString = null;
		    try
		    {
		        p = Runtime.getRuntime().exec("top");
		        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		        // The loop body is empty because the condition does the reading, stopping at end
		        // of stream or at the first non-empty line.
		        while ((returnString = in.readLine()) != null && returnString.contentEquals(""))
		        {
		        }
		    }
		    catch (IOException e)
		    {
		        android.util.Log.e("executeTop", "error in getting first line of top");
		    }
		    finally
		    {
		        try
		        {
		            if (in != null) in.close();
		            if (p != null) p.destroy();
		        }
		        catch (IOException e)
		        {
		            android.util.Log.e("executeTop","error in closing and destroying top process");
		        }
		    }
		    return returnString == null ? "" : returnString;
		}
		/**
		 * Measures the CPU busy fraction over about 360 ms from two reads of the aggregate cpu
		 * line in /proc/stat. Splitting on single spaces leaves an empty token after the "cpu"
		 * label, so toks[2] to toks[8] are user, nice, system, idle, iowait, irq and softirq; busy
		 * time is every one of these except idle.
		 */
		private float findProcessorLoad(){
			float cpuUsage = 0;
	        long previousSample = 0;
	        long processSample    = 0;
	        try {
	                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
	                String load = reader.readLine();
	                String[] toks = load.split(" ");
	                previousSample =
	                                (Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	                                                + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long
	                                                .parseLong(toks[8]));
	                long idle = Long.parseLong(toks[5]);
	                try{
		                Thread.sleep(360);
	                }
	                catch(Exception e){
	                	
	                }	
	                // Rewinds so that the second readLine gets fresh counters for the same line.
	                reader.seek(0);
	               
	                load = reader.readLine();
	                reader.close();
	                toks = load.split(" ");
	                processSample = (Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	                                + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]));
	                
	                
	                long idleSample = Long.parseLong(toks[5]);
	                
	                // Change in busy time over change in total time: busy 1000→1090 and idle
	                // 5000→5270 give 90 / (6360 − 6000) = 0.25. The result stays 0 when an
	                // IOException occurs.
	                cpuUsage = (float)(processSample - previousSample) / ((processSample + idleSample) - (previousSample + idle));
	                
	                
	        } catch (IOException ex) {
	                android.util.Log.e("getNetAddress", ex.getLocalizedMessage(), ex);
	        }

	        return cpuUsage;
	}
		
		/**
		 * Returns the host address of the first non-loopback address found, IPv4 or IPv6, in the
		 * order the interfaces enumerate. Returns null if there is none or the enumeration throws.
		 */
		private String getNetAddresses() {
	        try {
	                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	                        NetworkInterface intf = en.nextElement();
	                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                                InetAddress inetAddress = enumIpAddr.nextElement();
	                                String ip = inetAddress.getHostAddress();
	                                if (!inetAddress.isLoopbackAddress()) {
	                                		android.util.Log.i("getNetAddress", "found net address " + ip);
                                			return ip;
	                                }
	                                
	                        }
	                }
	        } catch (SocketException ex) {
	           android.util.Log.e("getNetAddress", ex.getLocalizedMessage(), ex);
	        }
	        return null;
		}
		
		/**
		 * Mobile is checked first, so a device with both mobile and Wi-Fi connected or connecting
		 * reports "Cellular". A null mobile NetworkInfo counts as not connected.
		 */
		private String getReachability(Context context){
			ConnectivityManager cm =
			        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 

			NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean is3g = activeNetwork != null ? activeNetwork.isConnectedOrConnecting() : false;
			boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).
			  isConnectedOrConnecting();
			
			if(is3g)
				return "Cellular";
			else if(isWifi)
				return "WiFi";
			else
				return "No Connection";
		}
		
		public float getWifiSignalStrength() {
			return WifiSignalStrength;
		}

		public void setWifiSignalStrength(float wifiSignalStrength) {
			WifiSignalStrength = wifiSignalStrength;
		}
		
		/**
		 * These uptime accessors read and write AppUptime, not DeviceUptime.
		 */
		public long getUptime() {
			return AppUptime;
		}

		public void setUptime(long uptime) {
			this.AppUptime = uptime;
		}

		public String getCrash() {
			return Crash;
		}

		public void setCrash(String crash) {
			this.Crash = crash;
		}

		public String getLocation() {
			return Location;
		}

		public void setLocation(String location) {
			Location = location;
		}

		public String getSSID() {
			return SSID;
		}

		public void setSSID(String sSID) {
			SSID = sSID;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		/**
		 * Returns the same value as getJailBroken, the string "true" or "false".
		 */
		public String isJailBroken() {
			return JailBroken;
		}

		public void setJailBroken(String rooted) {
			JailBroken = rooted;
		}

		public float getDeviceUptime() {
			return DeviceUptime;
		}

		public String getOSVersion() {
			return OSVersion;
		}

		public void setOSVersion(String oSVersion) {
			OSVersion = oSVersion;
		}

		public String getAppVersion() {
			return AppVersion;
		}

		public void setAppVersion(String appVersion) {
			AppVersion = appVersion;
		}

		public void setDeviceUptime(float deviceUptime) {
			DeviceUptime = deviceUptime;
		}

		public double getBatteryLevel() {
			return BatteryLevel;
		}

		public void setBatteryLevel(double batteryLevel) {
			BatteryLevel = batteryLevel;
		}

		public String getBatteryStatus() {
			return BatteryStatus;
		}

		public void setBatteryStatus(String batteryStatus) {
			BatteryStatus = batteryStatus;
		}

		public String getCellIPAddress() {
			return CellIPAddress;
		}

		public void setCellIPAddress(String cellIPAddress) {
			CellIPAddress = cellIPAddress;
		}

		public String[] getKnownProcesses() {
			return KnownProcesses;
		}

		public void setKnownProcesses(String knownProcesses[]) {
			KnownProcesses = knownProcesses;
		}

		public float getProcessorLoad() {
			return ProcessorLoad;
		}

		public void setProcessorLoad(float processorLoad) {
			ProcessorLoad = processorLoad;
		}

		public String getWiFiIPAddress() {
			return WiFiIPAddress;
		}

		public void setWiFiIPAddress(String wiFiIPAddress) {
			WiFiIPAddress = wiFiIPAddress;
		}

		public String getWiFiMAC() {
			return WiFiMAC;
		}

		public void setWiFiMAC(String wiFiMAC) {
			WiFiMAC = wiFiMAC;
		}

		public float getCellSignalStrength() {
			return CellSignalStrength;
		}

		public void setCellSignalStrength(float cellSignalStrength) {
			CellSignalStrength = cellSignalStrength;
		}

		public MemoryStats getMemory() {
			return Memory;
		}

		public void setMemory(MemoryStats memory) {
			Memory = memory;
		}

		public String getReachabilityStatus() {
			return ReachabilityStatus;
		}

		public void setReachabilityStatus(String reachabilityStatus) {
			ReachabilityStatus = reachabilityStatus;
		}

		public String getTimeStamp() {
			return TimeStamp;
		}

		public void setTimeStamp(String timeStamp) {
			TimeStamp = timeStamp;
		}

		/**
		 * RAM figures in megabytes: total and Free come from /proc/meminfo, and Used is their
		 * difference.
		 */
		public class MemoryStats{
			private long id;
			@Expose
			private long total;		
			@Expose
			private long Free;
			@Expose
			private long Used;
			
			public MemoryStats(){
				
			}
			
			public MemoryStats(Context context){
				setMemoryValuesInMegaBytes();
			}
			
			
			public void setMemoryValuesInMegaBytes(){
				String filePath = "/proc/meminfo";
			    String contents = "";
			    FileReader fileReader = null;
			    BufferedReader bufferedReader = null;
			    try {
			    	fileReader = new FileReader(filePath);
			        bufferedReader = new BufferedReader(fileReader, 8192);
			        // First two lines hold MemTotal and MemFree in kB
			        for (int i = 0; i < 2; i++) {
			            // contents starts empty and each line is prefixed with a space, so
			            // splitting on whitespace gives a leading empty token: "", "MemTotal:",
			            // value, "kB", "MemFree:", value.
			            contents = contents + " " + bufferedReader.readLine();
			        }
			        String [] tokens = contents.split("\\s+");
			        // Converts kB to MB by integer division, so 2048000 kB gives 2000. MemFree
			        // excludes buffers and cache, so Used counts them as used.
			        total = (Integer.valueOf(tokens[2])) / 1024;
			        Free = (Integer.valueOf(tokens[5])) / 1024;
			        Used = total-Free;
			        bufferedReader.close();
			    }
			    catch (IOException e) {
			    	android.util.Log.e(TAG, "io exception getting total memory of device");
			    }
			}
			
			public long getId() {
				return id;
			}

			public void setId(long id) {
				this.id = id;
			}

			public long getTotal() {
				return total;
			}

			public void setTotal(long total) {
				this.total = total;
			}

			public long getFree() {
				return Free;
			}

			public void setFree(long free) {
				Free = free;
			}

			public long getUsed() {
				return Used;
			}

			public void setUsed(long used) {
				Used = used;
			}
		
			
			
		}

		public String getJailBroken() {
			return JailBroken;
		}

		public String getSDKVersion() {
			return SDKVersion;
		}

		public boolean isDiscEncryptionEnabled() {
			return DiscEncryptionEnabled;
		}

		public boolean isPasswordEnabled() {
			return PasswordEnabled;
		}

		public boolean isNonMarketAppsEnabled() {
			return NonMarketAppsEnabled;
		}

		public boolean isUsbDebuggingEnabled() {
			return UsbDebuggingEnabled;
		}

		public boolean isNFCEnabled() {
			return NFCEnabled;
		}

		public String getWifiSecurityLevel() {
			return wifiSecurityLevel;
		}
		public DeviceStatus.Storage getStorage() {
			return Storage;
		}
		public void setStorage(DeviceStatus.Storage storage) {
			Storage = storage;
		}
		
		/**
		 * Flash storage in megabytes, summed over the external storage directory and the data
		 * partition and computed once, in the no-argument constructor.
		 */
		public class Storage{
			private long id;
			@Expose
			private long Total;
			@Expose
			private long Free;
			
			public Storage(){
				StatFs statExternal = new StatFs(Environment.getExternalStorageDirectory()
						.getPath());
				// Casting to long before multiplying keeps large volumes from overflowing int:
				// 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which divided by
				// TO_MEGABYTES gives 3906.
				long totalSizeSD = (long) statExternal.getBlockSize()
						* (long) statExternal.getBlockCount();
				long availableSizeSD = (long) statExternal.getBlockSize()
						* (long) statExternal.getAvailableBlocks();
				StatFs statInternal = new StatFs(Environment.getDataDirectory()
						.getPath());
				long totalSizeInternal = (long) statInternal.getBlockSize()
						* (long) statInternal.getBlockCount();
				long availableSizeInternal = (long) statInternal.getBlockSize()
						* (long) statInternal.getAvailableBlocks();
				
				// The two byte counts are added before the single division, so partial megabytes
				// from each volume combine before truncation.
				Total = (totalSizeSD+totalSizeInternal)/TO_MEGABYTES;
				Free = (availableSizeSD+availableSizeInternal)/TO_MEGABYTES;
			}
			public long getTotal() {
				return Total;
			}
			public void setTotal(long total) {
				Total = total;
			}
			public long getFree() {
				return Free;
			}
			public void setFree(long free) {
				Free = free;
			}
			public long getId() {
				return id;
			}
			public void setId(long id) {
				this.id = id;
			}
		}
	}
}
