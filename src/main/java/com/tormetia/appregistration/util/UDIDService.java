/*
 * An IntentService that, for each start, reads the stored Device and broadcasts RESPONSE_ACTION
 * with its UDID in the udid extra; the start intent's contents are not read.
 */
package com.tormetia.appregistration.util;

import android.app.IntentService;
import android.content.Intent;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.receiver.UDIDReceiver;

public class UDIDService extends IntentService {
    public UDIDService(String name) {
        super(name);
    }


    public UDIDService() {
        super("UDIDService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent udidResponse=new Intent(UDIDReceiver.RESPONSE_ACTION);

        //Broadcast this device's UDID back to the requesting apps
        Device device= DeviceDao.getDevice(this);

        udidResponse.putExtra(UDIDReceiver.UDID_EXTRA,device.getUdid());
        // No target package is set on the broadcast, so any app registered for RESPONSE_ACTION
        // receives it.
        sendBroadcast(udidResponse);
    }
}
