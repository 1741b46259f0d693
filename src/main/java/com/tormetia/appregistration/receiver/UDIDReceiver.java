/*
 * Handles two broadcasts in one receiver: a request from another app for this device's UDID, and a
 * response carrying a UDID. A private preferences file, named by the package name plus Device,
 * holds a requestingUDID flag that selects which one is acted on. While the flag is set, only
 * responses are handled; while it is clear, only requests are. A request starts UDIDService, which
 * broadcasts RESPONSE_ACTION with the UDID in the udid extra. A response updates the stored Device
 * and then clears the flag.
 */
package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.util.UDIDService;
import com.tormetia.util.FileIO;

import java.io.IOException;

public class UDIDReceiver extends BroadcastReceiver {

    public static final String UDID_EXTRA = "udid";
    //This intent is fired by apps to get UDID information
    public static final String REQUEST_ACTION = "com.tormetia.udid.request";
    //This intent is fired by  app returning UDID information
    public static final String RESPONSE_ACTION = "com.tormetia.udid.response";

    public static final String REQUEST_UDID="request";

    public static final String REQUESTING_UDID="requestingUDID";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action=intent.getAction();

        Log.i(this.getClass().getSimpleName(), "Receiving udid reqeuest with package name: " + context.getPackageName());

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "Device", Context.MODE_PRIVATE);
        boolean requestingUDID=prefs.getBoolean(REQUESTING_UDID, false);

         // An action matching neither branch, or a matching action arriving while the flag is in
         // the other state, is ignored.
         if(action.equals(RESPONSE_ACTION) && requestingUDID==true){
             //This application is obtaining the udid information for this device
             Device device=DeviceDao.getDevice(context);

             String id=intent.getStringExtra(UDIDReceiver.UDID_EXTRA);
             String lastId=device.getUdid();

             //The udid has changed, update the device data in this application and write the udid out to a file
             if(lastId!=null && !lastId.equals(id)){
                 //update the udid
                  device.setUdid(id);
                 // Saving to the database comes before the file backup, so the new UDID is
                 // persisted even if the file write then fails.
                 device.save();

                 try {
                     //write out UDID to a file as a back up
                     FileIO.writeToFile(context, id, "id");
                 }
                 catch (IOException e){
                     // A failed backup is only logged; processing continues and the flag is still
                     // cleared.
                     Log.e(this.getClass().getSimpleName(),"Could not write UDID to file");
                 }
             }

             //We've received the UDID from the service, reset requestingUDID flag
             prefs.edit().remove(REQUESTING_UDID).commit();


         } else if(action.equals(REQUEST_ACTION) && requestingUDID==false){
            //Another app is requesting the UDID, let the UDIDService broadcast it
            Intent udidService=new Intent(context, UDIDService.class);
            // The intent names the service class directly, so this app's own UDIDService answers,
            // using this app's stored Device.
            context.startService(udidService);
         }
    }
}
