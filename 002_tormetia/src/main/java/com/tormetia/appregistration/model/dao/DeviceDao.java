package com.tormetia.appregistration.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.appregistration.data.DeviceDBHelper;
import com.tormetia.appregistration.model.Device;

import java.util.List;

public class DeviceDao extends RuntimeExceptionDao<Device, Integer> {
    public DeviceDao(Dao<Device, Integer> dao) {
        super(dao);
    }

    /*Static methods for dao access*/
    public static Device getDevice(Context context){
        Device device=null;

        DeviceDBHelper helper = DeviceDBHelper.getDeviceDBHelper(context);
        List<Device> devices = helper.getDeviceDao().queryForAll();
        //use the first stored device, or a new one if none is stored yet
        if (devices.size()==0)
            device=new Device(context);
        else
            device=devices.get(0);

        return device;
    }

    public static void save(Context context,Device device){
        DeviceDBHelper helper = DeviceDBHelper.getDeviceDBHelper(context);
        DeviceDao deviceDao= helper.getDeviceDao();

        deviceDao.createOrUpdate(device);
    }
}
