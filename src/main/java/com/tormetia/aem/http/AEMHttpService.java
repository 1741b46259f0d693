package com.tormetia.aem.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.BreadCrumbDataAccess;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.CommandAcknowledged;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.PeripheralManager;
import com.tormetia.aem.data.model.ScanResults;
import com.tormetia.aem.data.model.SecurityInfo;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.aem.utils.TestCaseUtil;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.asm.MokiASM;
import com.tormetia.follow.me.SessionAlreadyActiveException;
import com.tormetia.follow.me.models.FollowMeSession;
import com.tormetia.http.MokiHttpService;
import com.tormetia.network.report.NetworkDiagnosticsReporter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AEMHttpService extends MokiHttpService {
    private static final String X_MOKI_APP_KEY = "x-moki-AppKey";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String COMPLIANCE_REPORTS_ENDPOINT = "compliancereports";
    public static final String HEART_BEAT_ENDPOINT = "/apps/heartbeat";
    public static final String LOGS_REQUEST_ENDPOINT = "/apps/requestLogUploadURLS";
    public static final String SCREENSHOT_REQUEST_ENDPOINT = "/apps/requestScreenshotUploadURLS";
    public static final String LOGS_UPLOAD_REPORT_ENDPOINT = "/apps/reportAppLogsStatus";
    public static final String SCREENSHOT_UPLOAD_REPORT_ENDPOINT = "/apps/reportAppScreenshotsStatus";
    private static final String STATS_ENDPOINT = "/apps/stats";
    private static final String ADD_TAGS_ENDPOINT = "/apps/addTags";
    public static final String DEVICE_LOCATION_ENDPOINT = "/apps/devicelocation";
    private static final String VULNERABILITIES_END_POINT = "/osVulnerabilities";

    private static final String LAST_COMPLIANCE_REPORT = "lastComplianceReport";
    private static final String COMPLIANCE_CHECKS = "complianceitems";
    public static final String VALUE_FAILED = "FAILED";
    public static final String VALUE_COMPLETED = "COMPLETED";

    private static final String ACKNOWLEDGED = "acknowledged";
    private static final String AEM_META_DATA = "aemMetaData";
    private static final String STATUS_KEY = "status";
    private static final String DEVICE_ID_KEY = "UDID";
    private static final String TENANT_HANDLE_KEY = "tenant";
    private static final String TENANT_HANDLE = "tenant";
    private static final String INTERVAL = "interval";
    public static final String LOCATION = "location";
    private static final String TAGS = "tags";
    private static final String OS = "os";
    private static final String OS_VERSION = "osVersion";
    private static final String APP_VERSION = "appVersion";

    private static final String START_FOLLOW_ME_SESSION = "start_followme";
    public static final String PUSH_BASIC_NETWORK = "push_basic_network";
    public static final String PUSH_ADVANCED_NETWORK = "push_advanced_network";
    private static final String PUSH_COMPLIANCE_REPORT = "push_compliance_report";

    private static final String MOKIMANAGE = "mokimanage";

    /**
     * Returns an empty string on failure, the same as an empty reply.
     */
    public static String getComplianceChecks(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        String testURL = buildUrl(prefs.getString("baseurl", ""), new String[]{"rest", "v1", COMPLIANCE_CHECKS});
        String complianceChecksJson = "";
        try {
            String apiKey = getAPIKey(context);
            InputStream stream = getStream(testURL, CONTENT_TYPE, APPLICATION_JSON, X_MOKI_APP_KEY, apiKey);
            complianceChecksJson = convertStreamToString(stream);
        } catch (Exception e) {
            Log.e("AEMHttpService", "Could not get compliance checks");
        }

        return complianceChecksJson;
    }

    /**
     * Returns an empty string if the package is not found.
     */
    private static String getAppVersion(Context context)
    {
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AEMHttpService", "Could not get app version");
        }
        return version;
    }

    public static String getVulnerabilitiesAndCurrentAppVersion(Context context)
    {
        String appVersion = getAppVersion(context);
        String tenantHandle = AppRegistration.sharedInstance("", context).getTenantHandle();
        String osVersion = Build.VERSION.SDK_INT + "";
        String url = getURLString(context, VULNERABILITIES_END_POINT, OS, "android", APP_VERSION, appVersion, OS_VERSION, osVersion, TENANT_HANDLE, tenantHandle);
        String vulnerabilities = "";
        try
        {
            Log.i("HttpSecurityService", "getting from " + url);

            String apiKey = getAPIKey(context);
            InputStream stream = getStream(url, CONTENT_TYPE, APPLICATION_JSON, X_MOKI_APP_KEY, apiKey);
            vulnerabilities = convertStreamToString(stream);
        }
        catch(Exception e){
            Log.e("HttpSecurityService", e.getMessage(), e);
        }

        return vulnerabilities;
    }

    /**
     * Returns null on any failure, including a network error, a JSON error or an unparsable reply.
     */
    public static ComplianceReport postComplianceReports(Context context) {
        // Scan messages must be initialised before buildReportJson assembles the report.
        initTestCaseUtils(context);

        String url = getComplianceUrl(context);
        ComplianceReport complianceReport = null;

        try {
            String body = getCompliancePostBody(context);
            SharedPreferences prefs = getSharedPreferences(context);
            String apiKey = getAPIKey(context);
            InputStream stream = postAndReturnStream(url, body, CONTENT_TYPE, APPLICATION_JSON, X_MOKI_APP_KEY, apiKey);
            
            body = convertStreamToString(stream);
            
            // The raw reply is saved before parsing, so it is kept even when Gson fails on it.
            prefs.edit().putString(LAST_COMPLIANCE_REPORT, body).commit();
            complianceReport = gson.fromJson(body, ComplianceReport.class);
        } catch (Exception e) {
            Log.e("AEMHttpService", e.getMessage(), e);
        }

        return complianceReport;
    }

    private static void initTestCaseUtils(Context context) {
        if(TestCaseUtil.scanMessagesNeedsInit(context)){
            TestCaseUtil.initScanMessages(context);
        }
    }

    private static String getCompliancePostBody(Context context) throws JSONException {
        JSONObject message = getMessageWithAppVerion(context);
        message = addLocation(message, context);
        return TestCaseUtil.buildReportJson(context, message).toString();
    }

    /**
     * Registered devices report under their device URL. Unregistered ones use the anonymous URL.
     */
    private static String getComplianceUrl(Context context) {
        String url;
        if (AppRegistration.sharedInstance("", context).isRegistered()) {
            url = getDeviceRestUrl(context, COMPLIANCE_REPORTS_ENDPOINT);
        }else{
            url = getAnonRestUrl(context, COMPLIANCE_REPORTS_ENDPOINT);
        }
        return url;
    }

    /**
     * If the vulnerability lookup fails it returns an empty string. new JSONObject then throws, so
     * no report is posted.
     */
    private static JSONObject getMessageWithAppVerion(Context context) throws JSONException {
        JSONObject checkForCurrent = new JSONObject(getVulnerabilitiesAndCurrentAppVersion(context));
        JSONObject message = new JSONObject(getMessage(context));

        // app_version is added only when the server confirms the version is current. It is never
        // written as false.
        if(checkForCurrent.optBoolean("isCurrentSecurityAppVersion")){
            message.put("app_version", true);
        }
        return message;
    }

    private static String getMessage(Context context){
        SecurityInfo scan = getSecurityScan(context);
        ScanResults results = new ScanResults(scan, context);

        results.setPeripherals(scan.getPeripherals());

        Gson gson = new Gson();
        return gson.toJson(results, ScanResults.class);


    }

    private static JSONObject addLocation(JSONObject resultset, Context context)
        throws JSONException {
        LocationInfo info = LocationInfo.getInstance(context);

        // Stored as "lat,long", for example "40.5,-3.2". When there is no fix, the key is omitted
        // rather than set to a placeholder.
        if (info != null && info.getCurrentLocation() != null) {
            resultset.put("location",
                info.getCurrentLocation().getLatitude()
                    + "," + info.getCurrentLocation().getLongitude());
        } else {
            Log.e("AEMHttpService", "Could not add location to result set");
        }

        return resultset;
    }

    private static SecurityInfo getSecurityScan(Context context) {
        com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
        com.tormetia.aem.data.model.Log.DeviceStatus status = log.getDeviceStatus();

        return new SecurityInfo(
            Boolean.parseBoolean(status.isJailBroken()),
            status.isDiscEncryptionEnabled(),
            status.isPasswordEnabled(),
            status.isNonMarketAppsEnabled(),
            status.isUsbDebuggingEnabled(),
            status.isNFCEnabled(),
            PeripheralManager.getPeripherals(context),
            status.getWifiSecurityLevel());
    }

    public static boolean reportUploadStatusFor(String tenantHandle, String udid, String uploadStatus, String fileName, String endPointName, Context context)
        throws Exception {

        String url = getURLString(context, endPointName, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);
        handleReachability(url, context);

        String postBody = "{\"files\":[{\"filename\":\"" +
            fileName +
            "\",\"status\":\"" +
            uploadStatus +
            "\"}]}";

        InputStream is = postAndReturnStream(url, postBody);
        ServiceResponse serviceResponse =
            gson.fromJson(new InputStreamReader(is), ServiceResponse.class);

        return serviceResponse.hasStatus("updated");
    }

    public static boolean uploadLogToGoogleCloudStorage(List<com.tormetia.aem.data.model.Log> logs, String url, String requestBody)
        throws Exception {
        // Wraps the logs as {"LogItems":[...]}. The bytes come from String.getBytes, which uses
        // the platform default charset.
        String myBody = "{\"LogItems\":" + gson.toJson(logs) + "}";

        byte[] bytes = myBody.getBytes();
        // requestBody is passed through as the hash argument.
        return uploadToGoogleCloudStorage(url, requestBody, bytes);
    }

    /**
     * Only status 200 counts as success. Other 2xx codes such as 201 or 204 return false.
     */
    public static boolean uploadToGoogleCloudStorage(String endPointUrl, String hash, byte[] bytesToWrite)
        throws Exception {
        boolean isUploadSuccessfulToGoogleCloudStorage = true;
        HttpPut httpPut = getHttpPutForGoogleCloudStorage(endPointUrl, hash, bytesToWrite);

        HttpClient httpClient = getHttpClient();
        HttpResponse getResponse = httpClient.execute(httpPut);

        final int statusCode = getResponse.getStatusLine().getStatusCode();

        if (statusCode != HttpStatus.SC_OK) {
            isUploadSuccessfulToGoogleCloudStorage = false;
        }

        return isUploadSuccessfulToGoogleCloudStorage;
    }

    private static void logHeartbeat(String status, Context context)
    {
        BreadCrumbDataAccess.logBreadCrumb("Sent Heartbeat with status " + status + " at " + new Date().toString(), context);
    }

    public static void runHeartBeatWithStatus(String status, String tenantHandle, String udid, Context context, com.tormetia.aem.data.model.Log log)
            throws Exception {

        // The clamped interval is sent to the server as a decimal string, for example "60".
        String interval = getHeartbeatInterval(context) + "";
        String url = getURLString(context, HEART_BEAT_ENDPOINT, TENANT_HANDLE_KEY,
                tenantHandle, DEVICE_ID_KEY, udid, STATUS_KEY, status, INTERVAL,
                interval);

        Log.i("HttpAEMService", "heartbeat to " + url);
        handleReachability(url, context);

        InputStream is = getStream(url);
        // The breadcrumb is written only after getStream returns, so failed requests leave no
        // heartbeat record.
        logHeartbeat(status, context);

        Command command = gson.fromJson(new InputStreamReader(is), Command.class);
        handleCommand(command, tenantHandle, udid, context, log, true);
    }
    /**
     * Reads aemHeartbeatInterval and clamps it. A missing value reads as 0 and becomes 60. The
     * value -1 is passed through unchanged. Any other value below 15 becomes 15. For example, 0
     * gives 60, 10 gives 15, -5 gives 15, -1 gives -1 and 30 gives 30.
     */
    protected static int getHeartbeatInterval(Context context){
        MokiASM asm = MokiASM.sharedInstance("", context);
        int time;

        time = asm.getSettings().optJSONObject("Values").optInt("aemHeartbeatInterval");
        // optInt yields 0 when the key is absent, so an explicit 0 cannot be told apart from an
        // unset value.
        if(time == 0){
            time = 60;
        }else if(time != -1 && time < 15){
                time = 15;
        }
        return time;
    }

    /**
     * Thrown only for follow-me commands that arrive via a heartbeat. It is reported through the
     * generic error ack.
     */
    static class FailedToProcessCommandException extends Exception{

        public FailedToProcessCommandException(String message) {
            super(message);
        }
    }


    public static void handleCommand(Command command, String tenantHandle, String udid, Context context, com.tormetia.aem.data.model.Log log, boolean isComingFromHeartBeat) throws Exception {
        // Both the UUID and the command name must be non-empty. Otherwise nothing is run and no
        // ack is sent, which is what ends the ack/command recursion.
        if (command.getCommandUUID() != null && command.getCommandUUID().length() > 0 &&
                command.getCommand() != null && command.getCommand().length() > 0) {

            CommandAcknowledged acknowledged = new CommandAcknowledged();
            acknowledged.setCommandUUID(command.getCommandUUID());
            // The status starts as acknowledged and changes only in the catch blocks. Handlers
            // that swallow their own errors, such as postComplianceReports and pushNetworkReport,
            // still ack as acknowledged.
            acknowledged.setStatus(ACKNOWLEDGED);

            String commandType = command.getCommand();
            Log.e("AEMHttpService", "handling command type " + commandType);

            try {

                if (commandType.equals("push_stats")) {
                    putStatus(log, tenantHandle, udid, context);
                }
                else if (commandType.equals("sync_logs")) {
                    LoggingService.storeLogAndDelete(context, false);
                }
                else if (commandType.equals("push_screenshot")) {
                    handleScreenShot(context);
                }
                else if (commandType.equals("push_location")) {
                    sendDeviceLocation(context, tenantHandle, udid);
                }
                else if (commandType.equals(PUSH_COMPLIANCE_REPORT)) {
                    postComplianceReports(context);
                }
                else if (commandType.equals(START_FOLLOW_ME_SESSION)) {
                    // Follow-me is refused for heartbeat-delivered commands and while a session is
                    // already active. Both cases end up as an error ack.
                    if(isComingFromHeartBeat){
                        throw new FailedToProcessCommandException("Follow me came from heartbeat");
                    }else if(FollowMeSession.sharedInstance().sessionIsActive()){
                        throw new SessionAlreadyActiveException();
                    }else{
                        handleFollowMe(context, command.getPayload());
                    }
                }
                else if(commandType.equals(PUSH_COMPLIANCE_REPORT)){
                    postComplianceReports(context);
                }
                else if (commandType.equals(PUSH_ADVANCED_NETWORK)) {
                    pushNetworkReport(context, true);
                }
                else if (commandType.equals(PUSH_BASIC_NETWORK)) {
                    pushNetworkReport(context, false);
                }
                else {
                    // Any unrecognised command name is forwarded as a custom action broadcast, so
                    // new server commands never fail here.
                    handleCustomAction(context, commandType);
                }
            }
            catch(SessionAlreadyActiveException e){
                acknowledged.setStatus("error");
                acknowledged.setErrorMessage(e.getMessage());
            }
            catch (Exception ex) {
                Log.e("AEMHttpService", ex.getMessage(), ex);
                acknowledged.setStatus("error");
                acknowledged.setErrorMessage("Application failed to process command " + command.getCommand());
            }

            // Runs on success and on failure alike, so every valid command gets exactly one ack.
            acknowledgeCommand(acknowledged, tenantHandle, udid, context, log, isComingFromHeartBeat);
        }
    }

    private static void pushNetworkReport(Context context, boolean advanced) {
        try{
            if(advanced){
                NetworkDiagnosticsReporter.reportAdvancedNetworkDiagnostics(context);
            }else{
                NetworkDiagnosticsReporter.reportBasicNetworkDiagnostics(context);
            }
        }catch(Exception e){
            Log.e(AEMHttpService.class.getSimpleName(), "Could not send network report");
            e.printStackTrace();
        }
    }

    private static void handleCustomAction(Context context, String commandType) {
        Intent intent = new Intent("com.tormetia.customaction");
        // Categorised with this package name. A receiver's intent filter must list that category
        // to match, because every intent category has to appear in the filter.
        intent.addCategory(context.getPackageName());
        intent.putExtra("customActionMessage", commandType);
        context.sendBroadcast(intent);
    }

    private static void handleScreenShot(Context context) {
        Intent intent = new Intent("com.tormetia.screenshot");
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void handleFollowMe(Context context, String payload) {
        Intent intent = new Intent("com.tormetia.followme");
        intent.addCategory(context.getPackageName());
        intent.putExtra("sessionId", payload);
        context.sendBroadcast(intent);
    }

    /**
     * Sends "lat:long", for example "40.5:-3.2", or "unknown" when no fix exists. The compliance
     * report uses a comma separator instead.
     */
    private static void sendDeviceLocation(Context context, String tenantHandle, String udid)
        throws Exception {
        LocationInfo locationinfo = LocationInfo.getInstance(context);
        Location location = locationinfo.getCurrentLocation();

        String locationStr = null;

        if (location != null) {
            locationStr = "{\"location\":\""
                + location.getLatitude() + ":" + location
                    .getLongitude() + "\"}";
        } else {
            locationStr = "{\"location\":\"unknown\"}";
        }
        Log.i("AEMHttpService", "sending location " + locationStr);

        String url = getURLString(context, DEVICE_LOCATION_ENDPOINT, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);

        InputStream is = putAndReturnStream(url, locationStr);
        String resp = convertStreamToString(is);

        // Errors are detected by a substring match on the raw reply. The throw makes handleCommand
        // send an error ack.
        if (resp.contains("\"error\":")) {
            Log.e("AEMHttpService", resp);
            throw new Exception("Location Error");
        }
    }

    /**
     * Posts the ack to the heartbeat endpoint. The reply is treated as the next command and
     * handled right away, so one heartbeat can drain a chain of queued commands. The chain stops
     * only when a reply lacks a UUID or a command name.
     */
    private static void acknowledgeCommand(CommandAcknowledged acknowledged, String tenantHandle, String udid, Context context, com.tormetia.aem.data.model.Log log,boolean isComingFromHeartBeat)
            throws Exception {
            String url = getURLString(context, HEART_BEAT_ENDPOINT, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);

            String postBody = gson.toJson(acknowledged);
            Log.i("HttpAEMService", "ack to " + url + ", with " + postBody);

            InputStream is = postAndReturnStream(url, postBody);
            Command command = gson.fromJson(new InputStreamReader(is), Command.class);

            // isComingFromHeartBeat is passed along unchanged, so follow-me stays refused for
            // every command in a chain that a heartbeat started.
            handleCommand(command, tenantHandle, udid, context, log, isComingFromHeartBeat);
    }

    /**
     * File names are appended after the tenant and UDID query parameters are built.
     */
    public static ServiceResponse requestGoogleCloudStorageUrls(
        String tenantHandle, String udid, String[] fileNames, String endpoint, Context context)
        throws Exception {
        String url = getURLString(context, endpoint, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);

        String endPoint = appendFileNames(url, fileNames);

        handleReachability(endPoint, context);

        InputStream is = getStream(endPoint);
        return gson.fromJson(new InputStreamReader(is), ServiceResponse.class);
    }

    /**
     * Success means the reply reports status "updated". Any other status returns false.
     */
    public static boolean putStatus(com.tormetia.aem.data.model.Log log, String tenantHandle, String udid, Context context)
            throws Exception {
            String url = getURLString(context, STATS_ENDPOINT, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);


        handleReachability(url, context);

        String body = gson.toJson(log.getDeviceStatus());
        Log.i("putStatus", "body = " + body);
        InputStream is = putAndReturnStream(url, body);
        ServiceResponse serviceResponse =
            gson.fromJson(new InputStreamReader(is), ServiceResponse.class);

        return serviceResponse.hasStatus("updated");
    }

    /**
     * Shares the stats endpoint with putStatus but sends only {"aemMetaData": metaData}.
     */
    public static boolean putMetaData(String metaData, String tenantHandle, String udid, Context context)
            throws Exception {
        String url = getURLString(context, STATS_ENDPOINT, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);


        handleReachability(url, context);

        Log.i("putStatus", "metaData = " + metaData);
        JSONObject json = new JSONObject();
        json.put(AEM_META_DATA, metaData);
        InputStream is = putAndReturnStream(url, json.toString());
        ServiceResponse serviceResponse =
                gson.fromJson(new InputStreamReader(is), ServiceResponse.class);

        return serviceResponse.hasStatus("updated");
    }

    /**
     * Unlike the stats calls, which use PUT, tags are sent with POST under the "tags" key.
     */
    public static boolean addTags(JSONArray tags, String tenantHandle, String udid, Context context)
            throws Exception {
        String url = getURLString(context, ADD_TAGS_ENDPOINT, TENANT_HANDLE_KEY, tenantHandle, DEVICE_ID_KEY, udid);


        handleReachability(url, context);

        Log.i("putTags", "tags = " + tags.toString());
        JSONObject json = new JSONObject();
        json.put(TAGS, tags);
        InputStream is = postAndReturnStream(url, json.toString());
        ServiceResponse serviceResponse =
                gson.fromJson(new InputStreamReader(is), ServiceResponse.class);

        return serviceResponse.hasStatus("updated");
    }
}
