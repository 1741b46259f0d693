/*
 * Keeps a process-wide most recent location. The lazily built singleton picks the best enabled
 * provider for fine accuracy at low power, seeds the location from the last known GPS fix or else
 * the network fix, and starts listening at once. The inner listener overwrites that location on
 * each update. The isUpdating flag guards startUpdates and stopUpdates, so neither one registers
 * or unregisters the listener twice in a row.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationInfo {
    private static LocationInfo instance;

    private boolean isUpdating = false;
    private String PROVIDER;
    private LocationManager manager;
    private Location recent;
    private static LocListener listener;

    private static Object lock = new Object();

    public static LocationInfo getInstance(Context context) {
        // This fast path skips locking; the synchronized block checks again so that only one
        // instance is ever built.
        if(instance != null) return instance;

        synchronized(lock) {
            if(instance == null) {
                instance = new LocationInfo(context);
            }

            return instance;
        }
    }

    private LocationInfo(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setCostAllowed(true);
        c.setPowerRequirement(Criteria.POWER_LOW);
        // Null when no enabled provider meets the criteria; isEnabled then returns false and
        // startUpdates does nothing.
        PROVIDER = manager.getBestProvider(c, true);
        recent = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(recent == null) {
            recent = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // The listener must exist before startUpdates registers it on the next line.
        listener = new LocListener();

        startUpdates();
    }

    public boolean isEnabled() {
        return PROVIDER != null;
    }

    public void startUpdates() {
        if(!isUpdating && isEnabled()) {
            android.util.Log.i("location info", "starting updates");
            // Updates come no more often than every five minutes, and only after at least 10
            // meters of movement.
            manager.requestLocationUpdates(PROVIDER, LocListener.UPDATE_INTERVAL, LocListener.UPDATE_ACCURACY, listener);
            isUpdating = true;
        }
    }

    public void stopUpdates() {
        if(isUpdating) {
            android.util.Log.i("location info", "stoping updates");
            manager.removeUpdates(listener);
            isUpdating = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopUpdates();
    }

    public Location getCurrentLocation() {
        // May be null if there was no last known fix and no update has arrived yet.
        return recent;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    private class LocListener implements LocationListener {
        public void onLocationChanged(Location location) {
            recent = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public final static long UPDATE_INTERVAL = 1000*60*5;
        public final static long UPDATE_ACCURACY = 10;//meters
    }

}
