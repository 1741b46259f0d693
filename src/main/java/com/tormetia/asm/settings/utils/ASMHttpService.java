/*
 * Talks to the /v2/apps/settings endpoint using helpers inherited from MokiHttpService. Both calls
 * build the same URL from the endpoint and the tenant, UDID and settingsOnly=true pairs. The
 * tenant handle comes from the stored Device and the UDID from Device.getDeviceId. Both send the
 * stored syncTimestamp in the timestamp header. getSettings does a blocking GET, returns the body
 * as a string, and records a newer server timestamp as updateTimestamp. postDeviceSettings posts a
 * settings string and returns the response body.
 */
package com.tormetia.asm.settings.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.http.MokiHttpService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ASMHttpService extends MokiHttpService {

    public static final String TIMESTAMP_HEADER ="X-Moki-AppSettingsTS";

    private static final String TAG="ASMHttpService";
    private static final String ENDPOINT_SETTINGS = "/v2/apps/settings";

    public static final String TENANT="tenant";
    public static final String UDID="UDID";
    public static final String SETTINGS_ONLY="settingsOnly";


    public static String getSettings(Context context) throws IOException {
        //Send the last sync timestamp; if the server reports a newer one, store it as the update timestamp
        long currentTimestamp=getCurrentTimeStampHeader(context);

        //Blocking call to pull settings and compare timestamps
        HttpGet pull= settingGetMethod(context);
        pull.setHeader(TIMESTAMP_HEADER, String.valueOf(currentTimestamp));
        HttpClient client= MokiHttpService.getHttpClient();
        // execute blocks the calling thread, and an IOException from it propagates to the caller.
        HttpResponse response=client.execute(pull);

        long newestTimestamp=0;
        Header[] timestampHeaders = response.getHeaders(TIMESTAMP_HEADER);
        // If the header repeats, the last value wins. With no header newestTimestamp stays 0,
        // which counts as newer only when the stored value is -1. A non-numeric value throws
        // NumberFormatException.
        for (int i = 0 ; i < timestampHeaders.length ; i++)
            newestTimestamp=Long.parseLong(timestampHeaders[i].getValue());

        if(newestTimestamp>currentTimestamp)
        {
            //update the timestamps for settings
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // For example, stored 1000 and server 1500 stores 1500 here. Only updateTimestamp is
            // written; syncTimestamp, the value sent, is read but never written in this class.
            prefs.edit().putLong("updateTimestamp",newestTimestamp).commit();
        }

        HttpEntity entity=response.getEntity();
        InputStream stream= entity.getContent();

        return convertStreamToString(stream);
    }

    public static String postDeviceSettings(Context context,String settings){
        String url=getSettingsUrl(context);

        InputStream stream=null;
        try {
            stream = postAndReturnStream(url, settings, getDeviceSettingsHeaders(context));
        }
        catch(Exception e){
            // The exception is logged and stream stays null when it reaches convertStreamToString.
            Log.e(ASMHttpService.class.getSimpleName(),"Could not post device settings: " + e.getMessage());
        }

        return convertStreamToString(stream);
    }

    private static HttpGet settingGetMethod(Context context){
        String url=getSettingsUrl(context);
        Log.i(TAG,"asm pull url is " + url);
        return new HttpGet(url);
    }

    private static String[] getDeviceSettingsHeaders(Context context){
        // Names and values are interleaved in one flat array: Content-Type,
        // application/octet-stream, then the timestamp header and the stored syncTimestamp (-1 if
        // unset).
        List<String> headers=new ArrayList<String>();
        headers.add("Content-Type");
        headers.add("application/octet-stream");

        headers.add(TIMESTAMP_HEADER);
        long ts=getCurrentTimeStampHeader(context);
        headers.add(String.valueOf(ts));

        return headers.toArray(new String[headers.size()]);
    }

    private static String getSettingsUrl(Context context) {
        return getURLString(context, ENDPOINT_SETTINGS,TENANT,getTenantHandle(context), UDID, getUDID(context), SETTINGS_ONLY, "true");
    }

    private static long getCurrentTimeStampHeader(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getLong("syncTimestamp", -1);
    }

    private static String getTenantHandle(Context context) {
        return DeviceDao.getDevice(context).getTenantHandle();
    }

    private static String getAppToken(Context context){
        return DeviceDao.getDevice(context).getApiToken();
    }

    private static String getUDID(Context context){
        return Device.getDeviceId(context);
    }


}
