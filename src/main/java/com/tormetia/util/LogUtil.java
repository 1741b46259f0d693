/*
 * Gathers device status readings: Wi-Fi identity, CPU load, connection type, device-admin
 * encryption and password state, battery, running processes, security settings, root indicators,
 * IP address, RAM and storage size. The methods share no state and read from platform services,
 * /proc files or the device policy manager directly. Several catch I/O or runtime failures, log
 * them and return a fallback such as 0, false or null, while others let exceptions reach the
 * caller. Some results are strings, such as "true" and "false" from hasRootPermission or the
 * connection label from getReachability.
 */
package com.tormetia.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class LogUtil {

    public static final String FALSE = "false";
    private static final String TAG = "LogUtils";
    public static final int TO_MEGABYTES = 1024;
    /**
     * Equals 1024 * 1024. Dividing a byte count by it gives whole mebibytes, so 8589934592 bytes
     * gives 8192.
     */
    public static final int TO_GIGABYTES = 1024 * 1024;

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static String getMacAddress(Context context) {
        return getWifiManager(context).getConnectionInfo().getMacAddress();
    }

    public static String getSSID(Context context) {
        return getWifiManager(context).getConnectionInfo().getSSID();
    }

    /**
     * Reads the first /proc/stat line twice, 360 ms apart, and returns the busy share of elapsed
     * CPU time as a fraction from 0 to 1. Returns 0 if the file cannot be read.
     */
    public static float findProcessorLoad() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // Splitting on a single space leaves an empty token after the double space that
            // follows the cpu label. User, nice and system are therefore at indices 2 to 4 and
            // idle is at 5. Iowait, irq and softirq are at 6 to 8 and all count as busy.
            String[] toks = load.split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                Thread.sleep(360);
            } catch (InterruptedException e) {
                Log.e(TAG, "thread interrupted while sleeping: " + e.getMessage());
            }

            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Divides the busy delta by the total delta: busy going from 1000 to 1100 and idle
            // from 5000 to 5300 gives 100 / 400 = 0.25.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException e) {
            Log.e(LogUtil.class.getSimpleName(), e.getLocalizedMessage(), e);
        }

        return (0);
    }

    /**
     * Mobile is preferred when both networks are connected or connecting. The result is Cellular,
     * WiFi or Not Connected.
     */
    public static String getReachability(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile = false;
        if (mNetwork != null) {
            isMobile = mNetwork.isConnectedOrConnecting();
        } else {
            isMobile = false;
        }
        NetworkInfo mWifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifi = mWifi.isConnectedOrConnecting();

        if (isMobile) {
            return "Cellular";
        } else if (isWifi) {
            return "WiFi";
        } else {
            return "Not Connected";
        }

    }

    /**
     * True only when the admin component is active and the encryption status is ACTIVE. A
     * RuntimeException from the policy manager gives false.
     */
    public static boolean isDiscEncryptionEnabled(DevicePolicyManager devicePolicyManager,
                                                  ComponentName deviceAdminComponent) {

        boolean diskEncryptionEnabled = false;

        try {
            if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
                diskEncryptionEnabled = devicePolicyManager
                        .getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;

            }
        } catch (RuntimeException e) {
            Log.e(LogUtil.class.getSimpleName(), "could not determine disk encryption: " + e.getMessage());
        }

        return diskEncryptionEnabled;
    }

    /**
     * Checks for any password by briefly raising the required quality to SOMETHING, asking whether
     * the current password meets it, and then restoring the previous quality. The restore must
     * follow the check or the admin's policy stays changed. Returns false when the admin is not
     * active.
     */
    public static boolean isPasswordEnabled(DevicePolicyManager devicePolicyManager,
                                            ComponentName deviceAdminComponent) {

        boolean passwordEnabled = false;
        if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
            int previousQuality = devicePolicyManager
                    .getPasswordQuality(deviceAdminComponent);
            devicePolicyManager.setPasswordQuality(deviceAdminComponent,
                    DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            passwordEnabled = devicePolicyManager.isActivePasswordSufficient();
            devicePolicyManager.setPasswordQuality(deviceAdminComponent,
                    previousQuality);
        }

        return passwordEnabled;
    }


    public static String getBatteryStatusAndlevel(Context context) {
        String statusString = "";
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Any status other than charging or full, including discharging and unknown, is reported
        // as Unplugged.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            statusString = "Charging";
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            statusString = "Charged";
        } else {
            statusString = "Unplugged";
        }
        return statusString;
    }

    /**
     * Returns level divided by scale as a fraction, not a percentage; 45 of 100 gives 0.45.
     */
    public static float getBatteryLevel(Context context) {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return level / scale;

    }

    /**
     * Fills one slot per running app process with its process name, in the order the activity
     * manager lists them.
     */
    public static String[] getRunningPackageNames(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processesList = activityManager
                .getRunningAppProcesses();

        Iterator<RunningAppProcessInfo> processesIterator = processesList
                .iterator();
        String[] packageNames = new String[processesList.size()];
        int count = 0;

        while (processesIterator.hasNext()) {
            RunningAppProcessInfo info = processesIterator.next();
            try {
                packageNames[count] = info.processName;
                count++;

            } catch (Exception e) {
                Log.i("Log", "Error>> : " + e.getMessage());
            }
        }

        return packageNames;
    }


    /**
     * Only the value "1" counts as enabled; an absent setting or any other value gives false.
     */
    public static boolean isNonMarkentAppsEnabled(Context context) {
        boolean enabled = false;

        String result = Secure.getString(context.getContentResolver(),
                Secure.INSTALL_NON_MARKET_APPS);

        if (result != null) {
            enabled = result.equals("1");
        }

        return enabled;
    }

    /**
     * Same rule as above for adb_enabled: only "1" is true.
     */
    public static boolean isUsbDebuggingEnabled(Context context) {
        boolean enabled = false;
        String result = Secure.getString(context.getContentResolver(), "adb_enabled");

        if (result != null) {
            enabled = result.equals("1");
        }

        return enabled;
    }

    /**
     * Returns "true" if an su binary exists in /system/bin or /system/xbin and "false" otherwise,
     * as strings. Any exception also gives "false".
     */
    public static String hasRootPermission() {
        String root = "true";
        try {
            File su = new File("/system/bin/su");
            if (su.exists()) {
                return root;
            } else {
                su = new File("/system/xbin/su");
                if (su.exists()) {
                    return root;
                } else {
                    return FALSE;
                }
            }
        } catch (Exception e) {
            return FALSE;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. Returns null
     * when there is none or the interfaces cannot be listed.
     */
    public static String getNetAddresses() {

        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4) {
                            Log.i(LogUtil.class.getSimpleName(), "found net address "+ sAddr);
                            return sAddr;
                        }

                    }
                }
            }
            return null;
        } catch (SocketException e) {
            Log.e(LogUtil.class.getSimpleName(), e.getLocalizedMessage(), e);
        }

        return null;
    }

    /**
     * Reads the first two entries of /proc/meminfo.
     *
     * @return int[0] is total memory, int[1] is free memory, in megabytes
     */
    public static int[] getMemoryValuesInMegaBytes() {
        String meminfoPath = "/proc/meminfo";

        StringBuilder stringBuilder = new StringBuilder();
        int[] values = new int[2];

        try {
            FileReader fileReader = new FileReader(meminfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            for (int i = 0; i < 2; i++) {
                // The leading space makes split produce an empty first token. The tokens are then
                // "", the first label, its value, kB, the second label, its value and kB, so the
                // two numbers sit at indices 2 and 5.
                stringBuilder.append(" ").append(bufferedReader.readLine());
            }
            String[] memoryValues = stringBuilder.toString().split("\\s+");

            // Converts kB to MB by integer division, so 2048000 kB gives 2000. On IOException both
            // values stay 0.
            values[0] = Integer.valueOf(memoryValues[2]) / 1024;
            values[1] = Integer.valueOf(memoryValues[5]) / 1024;

            bufferedReader.close();
        } catch (IOException e) {
            Log.e(TAG, "io exception getting total memory of device: " + e.getMessage());
        }

        return values;
    }

    /**
     * Adds the byte sizes of the external storage volume and the data partition, then divides the
     * sum by TO_GIGABYTES.
     */
    public static long getTotalMemory() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalSizeSD = ((long) stat.getBlockSize() * (long) stat.getBlockCount());
        StatFs statInternal = new StatFs(Environment.getDataDirectory().getPath());
        long totalSizeInternal = ((long) statInternal.getBlockSize() * (long) statInternal.getBlockCount());

        return (totalSizeSD + totalSizeInternal) / TO_GIGABYTES;
    }

    /**
     * Computes the same sum as getTotalMemory, but over the blocks available to the app, and
     * scales it the same way.
     */
    public static long getAvaliableMemory() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableSizeSD = ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks());
        StatFs statInternal = new StatFs(Environment.getDataDirectory().getPath());
        long availableSizeInternal = ((long) statInternal.getBlockSize() * (long) statInternal.getAvailableBlocks());

        return (availableSizeSD + availableSizeInternal) / TO_GIGABYTES;
    }
}
