/*
 * Sends an alerts JSON object to the server's alerts endpoint for one tenant and device, and
 * reports whether the server accepted it. The static method builds the URL, runs the reachability
 * step, posts the JSON text and then parses the reply stream into a ServiceResponse.
 */
package com.tormetia.manage.api.alerts;

import android.content.Context;
import android.util.Log;

import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.http.MokiHttpService;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Posts queued or cleared alerts to the server.
 */
public class HttpAlertsService extends MokiHttpService {
    private static final String ALERTS_ENDPOINT = "/apps/alerts";

    /**
     * True when the server stored the alerts; false on any failure.
     */
    public static boolean postAlerts(JSONObject alerts, Context context, String tenantHandle, String deviceId) {
        try {
            String url = getURLString(context, ALERTS_ENDPOINT, "tenant", tenantHandle, "UDID", deviceId);
            handleReachability(url, context);
            InputStream is = postAndReturnStream(url, alerts.toString());
            ServiceResponse serviceResponse = gson.fromJson(new InputStreamReader(is), ServiceResponse.class);
            // A reply that parses to null counts as failure, as does any status other than
            // updated.
            return serviceResponse != null && serviceResponse.hasStatus("updated");
        } catch (Exception e) {
            Log.e("HttpAlertsService", "Could not post alerts", e);
            return false;
        }
    }
}
