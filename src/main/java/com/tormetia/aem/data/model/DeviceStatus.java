/*
 * Takes a one-time snapshot of device and app state when built from a Context, filling battery,
 * network, security, memory, storage, location and process fields from platform services and
 * helper utilities. Each field is both an ORMLite column and a Gson-exposed property, so one
 * snapshot can be stored locally and later serialized. The no-argument constructor and the setters
 * let ORMLite rebuild rows from the table. Memory and storage details sit in separate tables and
 * are linked by foreign key.
 */
package com.tormetia.aem.data.model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.network.diagnostics.storage.BaseModel;
import com.tormetia.util.ApplicationUtils;
import com.tormetia.util.LogUtil;
import com.tormetia.util.ReportUtility;

import java.util.concurrent.TimeUnit;

/**
 * Row type keyed by an Integer id; the BaseModel parameters tie it to its own type and key.
 */
public class DeviceStatus extends BaseModel<DeviceStatus, Integer> {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    @Expose
    private double batteryLevel;

    @DatabaseField
    @Expose
    private String batteryStatus;

    @DatabaseField
    @Expose
    private String cellIpAddress;

    /**
     * The string array is stored as one serialized blob rather than as a child table, so it cannot
     * be queried element by element.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    private String[] knownProcesses;

    //processor load
    @DatabaseField
    @Expose
    private float processorLoad;

    //device uptime
    @DatabaseField
    @Expose
    private float deviceUptime;

    //wifi ip address
    @DatabaseField
    @Expose
    private String wifiIpAddress;

    //macAddress
    @DatabaseField
    @Expose
    private String wifiMac;

    //cell signal strength
    @DatabaseField
    @Expose
    private float cellSignalStrength;

    //wifi signal strength
    @DatabaseField
    @Expose
    private float wifiSignalStrength;

    //reachability status
    @DatabaseField
    @Expose
    private String reachabilityStatus;

    //Memory statistics
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Expose
    private MemoryStats memoryStats;

    /**
     * Holds a String result from LogUtil.hasRootPermission rather than a boolean.
     */
    @DatabaseField
    @Expose
    private String jailBroken;

    @DatabaseField
    @Expose
    private String ssid;

    /**
     * No setter exists; the value comes from this initializer or from a stored row when ORMLite
     * loads one.
     */
    @DatabaseField
    @Expose
    private String sdkVersion = "2.0.0";

    /**
     * This and the following boolean flags start false and are overwritten only by the Context
     * constructor; rows built by ORMLite take the stored values.
     */
    @DatabaseField
    @Expose
    private boolean discEncryptionEnabled = false;

    @DatabaseField
    @Expose
    private boolean passwordEnabled = false;

    @DatabaseField
    @Expose
    private boolean nonMarketAppsEnabled = false;

    @DatabaseField
    @Expose
    private boolean usbDebuggingEnabled = false;

    @DatabaseField
    @Expose
    private boolean nfcEnabled = false;

    @DatabaseField
    @Expose
    private String wifiSecurityLevel;

    @DatabaseField
    @Expose
    private String gcmregid;

    @DatabaseField
    @Expose
    private String location;

    @DatabaseField
    @Expose
    private String crash;

    @DatabaseField
    @Expose
    private String osVersion;

    @DatabaseField
    @Expose
    private String appVersion;

    @DatabaseField
    @Expose
    private long appUptime;

    /**
     * ORMLite stores only the id of the linked Storage; foreignAutoRefresh loads the full object
     * whenever this row is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Expose
    private Storage storage;

    @DatabaseField
    @Expose
    private String udid;

    /**
     * ORMLite needs this no-argument constructor to create instances when reading rows.
     */
    public DeviceStatus() {

    }

    /**
     * Queries every source during construction, so building one can be slow and should not run
     * where blocking matters. The collection order matters only where a value is reused, as with
     * wifiMan and the IP address below.
     */
    public DeviceStatus(Context context) {
        // location
        LocationInfo locationInfo = LocationInfo.getInstance(context);
        // signal strength
        SignalStrengthInfo ssInfo = SignalStrengthInfo.getInstance(context);
        // One WifiManager is fetched and passed to both ReportUtility calls below.
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // mac address
        wifiMac = LogUtil.getMacAddress(context);
        // ssid
        ssid = LogUtil.getSSID(context);
        // wi-fi signal strength
        wifiSignalStrength = ReportUtility.getWifiSignalStrength(wifiMan);

        /*
         * Get Values that are from App Registration Library.
         */
        wifiSecurityLevel = ReportUtility.getWifiSecurityLevel(wifiMan);
        // The registered device supplies the push registration id, the device id and the last
        // start time; its result is used without a null check.
        Device device = DeviceDao.getDevice(context);
        gcmregid = device.getRegId();
        udid = device.deviceId();

        // App uptime is the time since the device record's last start time, truncated to whole
        // seconds: a current time of 1,000,000 ms and a start time of 940,500 ms give 59,500 ms,
        // which becomes 59.
        appUptime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - device.getLastStartTime());
        // battery status + battery level
        batteryStatus = LogUtil.getBatteryStatusAndlevel(context);
        // batteryStatus above already combines status and level into one string; this stores the
        // level alone as a number.
        batteryLevel = LogUtil.getBatteryLevel(context);

        // disc encryption and password state via the device admin component
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context
                .DEVICE_POLICY_SERVICE);
        // Names the app's device admin receiver, which the two policy queries below check against.
        ComponentName componentName = new ComponentName(context, AdminReceiver.class);
        discEncryptionEnabled = LogUtil.isDiscEncryptionEnabled(devicePolicyManager, componentName);
        passwordEnabled = LogUtil.isPasswordEnabled(devicePolicyManager, componentName);

        // os version
        osVersion = Build.VERSION.RELEASE;
        // app version
        setAppVersion(context);
        // Non market apps enabled
        nonMarketAppsEnabled = LogUtil.isNonMarkentAppsEnabled(context);
        // USB debugging enabled
        usbDebuggingEnabled = LogUtil.isUsbDebuggingEnabled(context);
        // NFC enabled
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Devices without NFC hardware return a null adapter, which is recorded as disabled.
        nfcEnabled = nfcAdapter != null && nfcAdapter.isEnabled();

        // These are new objects; because only their ids are stored in this row, they must be saved
        // through their own DAOs before this row for the links to resolve.
        memoryStats = new MemoryStats(context);
        storage = new Storage();

        wifiIpAddress = LogUtil.getNetAddresses();
        // The cell address is not read separately; it copies the same value collected for Wi-Fi.
        cellIpAddress = wifiIpAddress;
        // device uptime in seconds
        deviceUptime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis()); // long seconds

        // known processes
        knownProcesses = LogUtil.getRunningPackageNames(context);

        // processor load
        processorLoad = LogUtil.findProcessorLoad();

        // reachability status
        reachabilityStatus = LogUtil.getReachability(context);

        // jailbroken data
        jailBroken = LogUtil.hasRootPermission();

        // Must run after locationInfo is obtained at the top of the constructor; if no location is
        // known, the field stays null.
        setLocation(locationInfo);

        // signal strength data
        cellSignalStrength = ssInfo.getCurrentSignalStrength();

        // crash is null
        crash = null;
    }

    /**
     * Formats the position as "latitude,longitude"; for example 52.52 and 13.405 become
     * "52.52,13.405". When getCurrentLocation returns null, the field is left as it was.
     */
    private void setLocation(LocationInfo locationInfo) {
        Location loc = locationInfo.getCurrentLocation();
        if(loc != null) {
            location = loc.getLatitude() + "," + loc.getLongitude();
        }
    }

    /**
     * Private overload used only during construction; the public setAppVersion(String) replaces
     * the value directly.
     */
    private void setAppVersion(Context context) {
        appVersion = ApplicationUtils.getApplicationVersion(context);
    }


    public float getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setWifiSignalStrength(float wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }

    /**
     * Returns appUptime, the time since the app's last start in seconds, not deviceUptime.
     */
    public long getUptime() {
        return appUptime;
    }

    public void setUptime(long appUptime) {
        this.appUptime = appUptime;
    }

    public String getCrash() {
        return crash;
    }

    public void setCrash(String crash) {
        this.crash = crash;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the same String field as getJailBroken, despite the boolean-style name.
     */
    public String isJailBroken() {
        return jailBroken;
    }

    public void setJailBroken(String rooted) {
        this.jailBroken = rooted;
    }

    /**
     * Seconds since boot taken from SystemClock.uptimeMillis, which does not count time spent in
     * deep sleep.
     */
    public float getDeviceUptime() {
        return deviceUptime;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceUptime(float deviceUptime) {
        this.deviceUptime = deviceUptime;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public String getCellIpAddress() {
        return cellIpAddress;
    }

    public void setCellIpAddress(String cellIpAddress) {
        this.cellIpAddress = cellIpAddress;
    }

    public String[] getKnownProcesses() {
        return knownProcesses;
    }

    public void setKnownProcesses(String[] knownProcesses) {
        this.knownProcesses = knownProcesses;
    }

    public float getProcessorLoad() {
        return processorLoad;
    }

    public void setProcessorLoad(float processorLoad) {
        this.processorLoad = processorLoad;
    }

    public String getWifiIpAddress() {
        return wifiIpAddress;
    }

    public void setWifiIpAddress(String wifiIpAddress) {
        this.wifiIpAddress = wifiIpAddress;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public float getCellSignalStrength() {
        return cellSignalStrength;
    }

    public void setCellSignalStrength(float cellSignalStrength) {
        this.cellSignalStrength = cellSignalStrength;
    }

    public MemoryStats getMemoryStats() {
        return memoryStats;
    }

    public void setMemoryStats(MemoryStats memoryStats) {
        this.memoryStats = memoryStats;
    }

    public String getReachabilityStatus() {
        return reachabilityStatus;
    }

    public void setReachabilityStatus(String reachabilityStatus) {
        this.reachabilityStatus = reachabilityStatus;
    }

    public String getJailBroken() {
        return jailBroken;
    }

    /**
     * The default is "2.0.0" unless a stored row supplies another value.
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    public boolean isDiscEncryptionEnabled() {
        return discEncryptionEnabled;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public boolean isNonMarketAppsEnabled() {
        return nonMarketAppsEnabled;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    public boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public String getWifiSecurityLevel() {
        return wifiSecurityLevel;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
