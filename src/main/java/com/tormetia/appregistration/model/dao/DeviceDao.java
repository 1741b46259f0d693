/*
 * Wraps an ORMLite Dao for Device as a RuntimeExceptionDao, and adds static helpers that go
 * straight to Device.sharedInstance and Device.save; save ignores its context argument.
 */
package com.tormetia.appregistration.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.appregistration.model.Device;

public class DeviceDao extends RuntimeExceptionDao<Device, Integer> {
    public DeviceDao(Dao<Device, Integer> dao) {
        super(dao);
    }

    /*Static methods for dao access*/
    public static Device getDevice(Context context){
        return Device.sharedInstance(context);
    }

    public static void save(Context context,Device device){
        device.save();
    }
}
