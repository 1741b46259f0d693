/*
 * Forwards each incoming intent to GCMService and keeps the CPU awake until the service has
 * handled it. onReceive numbers the intent, takes a partial wake lock and stores it in a static
 * map under that number. completeWakefulIntent, given the same intent, looks the number up and
 * releases the lock. The map and the counter are only touched while holding the map's monitor.
 */
package com.tormetia.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM messages and hands them to GCMService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.tormetia.gcm.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the original action and extras and is retargeted at GCMService.
        Intent service = new Intent(intent).setComponent(new ComponentName(context, GCMService.class));
        synchronized (wakeLocks) {
            // Ids start at 1, so the 0 read when the extra is missing never matches a held lock.
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMBroadcastReceiver");
            // Taken before startService, so the device stays awake between this receiver returning
            // and the service running.
            wakeLock.acquire();
            wakeLocks.put(id, wakeLock);
            context.startService(service);
        }
    }

    /**
     * Releases the wake lock taken for the intent; false when it holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            // Removed after release, so a second call with the same intent returns false.
            wakeLocks.remove(id);
            return true;
        }
    }
}
