/*
 * Turns one NetworkCheck into the JSON report string that is posted to the server. The check is
 * either handed in through buildForReport or, when none is set, obtained fresh from Diagnostics.
 * buildReport writes device and app details at the top level and nests the per-test results built
 * by getChecks under "checks". The advanced flag, fixed at construction, sets the report type and
 * adds latency and packet-loss figures to each ping entry. The check is kept in a field, so
 * whichever check was built last is what later buildReport and getNetworkCheck calls see.
 */
package com.tormetia.network.report;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.tormetia.SDKConstants;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.appregistration.model.Device;
import com.tormetia.network.diagnostics.Diagnostics;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.util.ApplicationUtils;
import com.tormetia.util.ReportUtility;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDiagnosticReportBuilder {
    private static final String TAG = NetworkDiagnosticReportBuilder.class.getSimpleName();

    /*
     * MODEL AND REPORT KEYS
     * ###################################################################################
     */

    public static final String KEY_TYPE = "type";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String UDID = "udid";
    public static final String LOCATION = "location";
    public static final String OS_VERSION = "osVersion";
    public static final String APP_VERSION = "appVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String NETWORK_TYPE = "networkType";
    public static final String NETWORK_SIGNAL = "networkSignal";
    public static final String CHECKS = "checks";
    public static final String PING_DEF_GATEWAY = "pingDefGateway";
    public static final String PING_OUTSIDE = "pingOutside";
    public static final String PING_US = "pingUs";
    public static final String DNS = "dns";
    public static final String VALID_IP = "validIP";
    public static final String URL_CHECKS = "urlChecks";
    public static final String PORT_SCAN = "portScan";

    public static final String RESULT = "result";
    public static final String FAIL = "fail";
    public static final String WARN = "warn";
    public static final String PASS = "pass";
    public static final String MAX_LATENCY = "maxLatency";
    public static final String AVG_LATENCY = "avgLatency";
    public static final String MISSING_PACKETS = "missingPackets";

    public static final int WARNING_LATENCY = 400;
    public static final int FAILURE_LATENCY = 800;

    public static final String IP_ADDRESS = "ipAddress";

    /**
     * DNS_RESPONSE_TIME and RESPONSE_TIME share the key responseTime; they are written into
     * different objects (the DNS entry and each URL entry), so they never collide.
     */
    public static final String DNS_RESPONSE_TIME = "responseTime";

    public static final String URL = "url";
    public static final String METHOD_TYPE = "method";
    public static final String RESPONSE_CODE = "responseCode";
    public static final String RESPONSE_TIME = "responseTime";

    public static final String PLATFORM = "platform";
    public static final String ANDROID = "Android";

    public static final String BASIC_TYPE = "basic";
    public static final String ADVANCED_TYPE = "advanced";

    /* ###################################################################################
        END
       ###################################################################################
    */

    private NetworkCheck networkCheck;
    /**
     * Created once per builder and used only when buildReport runs with no check set.
     */
    private Diagnostics diagnostics;
    private Context context;
    private WifiManager wifiManager;
    /**
     * Chosen at construction; it decides the report type and whether ping entries carry latency
     * details, and it is also passed to Diagnostics when a fresh check is gathered.
     */
    private boolean buildAdvancedReport;


    /**
     * The IOException can come only from building Diagnostics; the Wi-Fi manager is fetched here
     * for the signal reading in buildReport.
     */
    public NetworkDiagnosticReportBuilder(Context context, boolean advancedReport) throws IOException {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        diagnostics = new Diagnostics(context);
        this.buildAdvancedReport = advancedReport;
    }

    public String buildForReport(NetworkCheck report) throws IOException, JSONException {
        Log.i(TAG, "build for report");
        // Setting the field makes buildReport skip running diagnostics; the field is not reset, so
        // this check stays in place for later calls.
        this.networkCheck = report;
        return buildReport();
    }
    public String buildReport() throws JSONException, IOException {
        // Diagnostics run only when no check has been set, so repeated calls on one builder reuse
        // the first check gathered.
        if (networkCheck == null) {
            networkCheck = diagnostics.getNetworkCheck(buildAdvancedReport);
        }
        Log.i(TAG, "build report");
        final JSONObject result = new JSONObject();
        result.put(KEY_TYPE, buildAdvancedReport ? ADVANCED_TYPE : BASIC_TYPE);
        result.put(TIMESTAMP_KEY, networkCheck.getTimeStamp());
        result.put(UDID, Device.getDeviceId(context));
        Location currentLocation = LocationInfo.getInstance(context).getCurrentLocation();
        // Without a known location both parts are empty and the field becomes a lone comma; with a
        // location it reads like 12.5,-3.25.
        String latitude = currentLocation != null ? String.valueOf(currentLocation.getLatitude()) : "";
        String longitude = currentLocation != null ? String.valueOf(currentLocation.getLongitude()) : "";
        result.put(LOCATION, (latitude + "," + longitude));
        result.put(PLATFORM, ANDROID);
        result.put(OS_VERSION, Build.VERSION.RELEASE);
        result.put(APP_VERSION, ApplicationUtils.getApplicationVersion(context));
        result.put(SDK_VERSION, SDKConstants.SDK_VERSION);
        result.put(NETWORK_TYPE, networkCheck.getNetworkType());
        result.put(NETWORK_SIGNAL, getNetworkSignal());
        result.put(CHECKS, getChecks());
        return result.toString();
    }


    /**
     * Builds a fixed set of seven entries; each helper reads from the current networkCheck, so
     * buildReport or buildForReport must have set a check first.
     */
    public JSONObject getChecks() throws JSONException, IOException {
        final JSONObject result = new JSONObject();
        result.put(PING_DEF_GATEWAY, pingGateway());
        result.put(PING_OUTSIDE, pingOutside());
        result.put(PING_US, pingUs());
        result.put(DNS, getDNSCheck());
        result.put(VALID_IP, getIPStats());
        result.put(URL_CHECKS, getURLChecks());
        result.put(PORT_SCAN, getPortScan());
        return result;
    }

    private JSONObject pingGateway() throws IOException, JSONException {
        return getPingReport(networkCheck.getGatewayPing());
    }

    private JSONObject pingOutside() throws IOException, JSONException {
        return getPingReport(networkCheck.getOutsidePing());
    }

    private JSONObject pingUs() throws IOException, JSONException {
        return getPingReport(networkCheck.getMokiManagePing());
    }

    private JSONObject getPingReport(PingStats pingStats) throws JSONException {
        final JSONObject result = new JSONObject();
        // An invalid ping result is reported only as fail, with no latency fields even in advanced
        // mode.
        if (pingStats.isValidObject()) {
            result.put(RESULT, pingStats.getResult());
            if (buildAdvancedReport) {
                result.put(MAX_LATENCY, pingStats.getMaxPingTime());
                result.put(AVG_LATENCY, pingStats.getAvgPingTime());
                result.put(MISSING_PACKETS, pingStats.getMissingPackets());
            }
        } else {
            result.put(RESULT, FAIL);
        }
        return result;
    }

    private JSONObject getIPStats() throws JSONException {
        final JSONObject result = new JSONObject();
        // Pass or fail comes from the stored validity flag; the address is sent as stored.
        result.put(RESULT, networkCheck.isIpAddressIsValid() ? PASS : FAIL);
        result.put(IP_ADDRESS, networkCheck.getIpAddress());
        return result;
    }

    private JSONObject getDNSCheck() throws JSONException, UnknownHostException {
        final JSONObject result = new JSONObject();
        // The DNS result string is forwarded as stored; it is not mapped to pass, warn or fail
        // here.
        String dnsSuccess = networkCheck.getDnsResult();
        result.put(RESULT, dnsSuccess);
        result.put(DNS_RESPONSE_TIME, networkCheck.getDnsResponseTime());
        return result;
    }

    /**
     * Adds one entry per checked host, in the collection's iteration order; an empty collection
     * gives an empty array.
     */
    private JSONArray getURLChecks() throws IOException, JSONException {
        final JSONArray result = new JSONArray();
        Collection<HostStats> hostCollection = networkCheck.getCheckedHosts();
        for (HostStats host : hostCollection) {
            JSONObject resultObjectToAddToArray = new JSONObject();
            resultObjectToAddToArray.put(RESULT, host.getResult());
            resultObjectToAddToArray.put(METHOD_TYPE, host.getMethod());
            resultObjectToAddToArray.put(RESPONSE_CODE, host.getResponseCode());
            resultObjectToAddToArray.put(RESPONSE_TIME, host.getResponseTime());
            resultObjectToAddToArray.put(URL, host.getUrl());
            result.put(resultObjectToAddToArray);
        }
        return result;
    }

    /**
     * Splits the port map by its values: true goes to pass and false to fail, so {80: true, 443:
     * false} gives pass [80] and fail [443]. HashMap order is unspecified, so the port order
     * inside each array is not stable.
     */
    private JSONObject getPortScan() throws IOException, JSONException {
        final JSONObject result = new JSONObject();
        JSONArray pass = new JSONArray();
        JSONArray fail = new JSONArray();
        HashMap<Integer, Boolean> openPorts = networkCheck.getOpenPorts();
        for (Integer port : openPorts.keySet()) {
            if (openPorts.get(port)) {
                pass.put(port);
            } else {
                fail.put(port);
            }
        }
        result.put(PASS, pass);
        result.put(FAIL, fail);
        return result;
    }


    /*
      UTILITIES AND GETS AND SETS GO HERE
     */

    private float getNetworkSignal() {
        // Reported as a float by ReportUtility, using the Wi-Fi manager fetched in the
        // constructor.
        return ReportUtility.getWifiSignalStrength(wifiManager);
    }

    /**
     * Returns the check used by the last build, which after buildForReport is the check that was
     * passed in.
     */
    public NetworkCheck getNetworkCheck() {
        return networkCheck;
    }
}
