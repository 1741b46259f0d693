/*
 * Sends and fetches network diagnostic reports at the device's networkreports REST endpoint, using
 * helpers inherited from MokiHttpService. Each method closes the response stream in a finally
 * block and turns any exception into a logged error plus a fallback return value.
 */
package com.tormetia.network.http;

import android.content.Context;
import android.util.Log;

import com.tormetia.http.MokiHttpService;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DiagnosticsHttp extends MokiHttpService {

    private static final String NETWORK_REPORTS = "networkreports";

    public static boolean postNetworkReport(Context context, String body) {
        String url = getDeviceRestUrl(context, NETWORK_REPORTS);
        InputStream inputStream = null;
        // Starts as true and becomes false only when the post throws; the response body is never
        // read, only closed.
        boolean successfullPost = true;
        try {
            inputStream = postAndReturnStream(url, body, "Content-Type", "application/json");
        } catch (Exception e) {
            Log.e(DiagnosticsHttp.class.getSimpleName(), "could not post network report");
            successfullPost = false;
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return successfullPost;
    }

    public static String getNetworkReports(Context context) {
        String url = getDeviceRestUrl(context, NETWORK_REPORTS);
        // Stays empty when the request or the read fails, so callers get an empty string rather
        // than an exception.
        String response = "";
        InputStream inputStream = null;
        try {
            inputStream = getStream(url);
            response = convertStreamToString(inputStream);
        } catch (Exception e) {
            Log.e(DiagnosticsHttp.class.getSimpleName(), "could not get network reports");
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return response;
    }

}
