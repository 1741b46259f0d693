/*
 * Obtains a GCM registration ID on a background queue, saves it on the stored Device, reports
 * status through AEManager and broadcasts completion. register is the entry point. It holds a
 * partial wake lock while getRegistrationId decides whether a new ID is needed and the blocking
 * GoogleCloudMessaging call runs. A failed or empty registration goes to scheduleRetry, which
 * reposts register on the main looper after a persisted, doubling delay. The delay and the app
 * version tied to the ID share one private SharedPreferences file, while the ID itself lives on
 * the Device.
 */
package com.tormetia.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tormetia.aem.AEManager;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;

import org.json.JSONException;

public class GCMRegisterationManager {
    public static final String GCM_REG_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_APP_VERSION = "app_version";

    static final String PREFERENCE = "com.tormetia.gcm";
    public static final String GCMREGID = "gcmregid";
    public static final String BACKOFF = "backoff";
    private static final String WAKELOCK_KEY = "C2DM_LIB+MINE";
    private static final long DEFAULT_BACKOFF = 1000;
    private static final String TAG = "GCMRegistrationManager";
    /**
     * Shared by every queued register run: acquireWakeLock creates one only when none is held, and
     * releaseWakeLock nulls it so the next run makes a fresh one.
     */
    static PowerManager.WakeLock lock;

    public static void register(final Context context) {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                // Held across the blocking network call so the CPU stays awake; it is released
                // after success, after a scheduled retry, or after a caught exception.
                acquireWakeLock(context);
                try {
                    String regid = getRegistrationId(context);
                    // Empty means either no ID is stored or the app version changed since it was
                    // stored; a non-empty ID leaves the run with nothing to do but release the
                    // lock.
                    if (regid.isEmpty()) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        regid = gcm.register(GCM_REG_ID);
                        if (regid == null || regid.isEmpty()) {
                            scheduleRetry(context);
                        } else {
                            // The ID is saved first so the Device passed to AEManager carries it;
                            // the app version is stored only after that, so a failure in between
                            // leaves the next run re-registering.
                            Device device = storeRegId(regid, context);
                            AEManager.updateStatus(context, device.getTenantHandle(), Device.getDeviceId(context));
                            storeAppVersion(context);
                            notifyRegCompleted(context);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from DeviceDao or AEManager after a successful
                    // register call, schedules another full attempt.
                    scheduleRetry(context);
                    Log.i(TAG, e.getMessage(), e);
                }
                releaseWakeLock();
            }
        });

    }

    private static void scheduleRetry(final Context context) {
        // The delay is read before doubling: with the 1000 ms default, retries wait 1000, 2000,
        // 4000 ms and so on, because each call stores twice the delay it used.
        long backoff = getBackoff(context);

        //TODO: keep trying forever ?
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                register(context);
            }
        }, backoff);

        backoff *= 2;
        setBackoff(context, backoff);
    }

    private static void releaseWakeLock() {
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    private static void acquireWakeLock(Context context) {
        // Skips acquiring when a lock is already held, so a single release in releaseWakeLock
        // frees it.
        if (lock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            lock.acquire();
        }
    }

    private static void notifyRegCompleted(Context context) {
        Intent intent = new Intent("com.tormetia.gcmRegFinished");
        // The package name as category lets a receiver filter for this app's own completion
        // broadcast.
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static Device storeRegId(String regId, Context context) throws JSONException {
        Device device = DeviceDao.getDevice(context);
        device.setRegId(regId);
        device.save();
        return device;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e.getMessage());
        }
    }

    /**
     * Returns the next retry delay in milliseconds, or DEFAULT_BACKOFF when none has been saved.
     */
    static long getBackoff(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        return prefs.getLong(BACKOFF, DEFAULT_BACKOFF);
    }

    static void setBackoff(Context context, long backoff) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(BACKOFF, backoff);
        editor.commit();
    }

    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        Device device = DeviceDao.getDevice(context);
        String registrationId = device.getRegId();
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, so an ID saved without a version is
        // treated as stale and registered again.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static void storeAppVersion(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
