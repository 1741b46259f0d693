/*
 * The index constants name the two slots of the array returned by getTenantHandleAndDeviceId, so
 * callers can read result[TENANT_HANDLE_INDEX] and result[DEVICE_ID_INDEX] instead of bare
 * numbers.
 */
package com.tormetia.aem.utils;

import android.content.Context;

import com.tormetia.appregistration.model.Device;

/**
 * Contains logic for accessing preference data that was stored through the AEMLib. Simple utility
 * class to keep consistency across services.
 */
public class Preferences {
    public final static int TENANT_HANDLE_INDEX = 0;
    public final static int DEVICE_ID_INDEX = 1;

    /**
     * First gets the tenant handle from the shared Device. If it doesn't have it, the device
     * refreshes its current data. Then returns the tenant handle and deviceId.
     * @param context
     * @return An array containing the tenanthandle and deviceId in that order.
     */
    public static String[] getTenantHandleAndDeviceId(Context context) {
        Device device = Device.sharedInstance(context);
        String tenantHandle = device.getTenantHandle();
        // The ID comes from the static Device.getDeviceId rather than the shared instance, so the
        // refresh below does not change it.
        String deviceId = Device.getDeviceId(context);
        // Null and empty both count as missing. After a single refresh the value is returned as it
        // is, even if it is still empty.
        if (tenantHandle == null || tenantHandle.length() == 0) {
            device.refresh();
            tenantHandle = device.getTenantHandle();
        }

        android.util.Log.i("AEMPreferences", "getting tenanthandle " + tenantHandle + ", saved deviceId " + deviceId);

        return new String[]{tenantHandle, deviceId};
    }
}
