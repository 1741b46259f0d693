/*
 * Runs a diagnostics report end to end: build it, post it, and keep checks that could not be sent
 * in the local database for a later try. After a successful post, stored checks are re-posted one
 * by one and deleted once accepted, and then the just-sent check is stored as well. The database
 * helper is a static field shared by all calls, acquired by setupHelper and released by
 * closeDBHelper. Reports can also be fetched back from the server and parsed into NetworkCheck
 * objects.
 */
package com.tormetia.network.report;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.network.diagnostics.storage.NetworkCheckDBHelper;
import com.tormetia.network.diagnostics.storage.dao.NetworkCheckDao;
import com.tormetia.network.diagnostics.storage.dao.PingStatsDao;
import com.tormetia.network.http.DiagnosticsHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDiagnosticsReporter {

    public static final boolean BUILD_ADVANCED_REPORT = true;
    public static final boolean BUILD_BASIC_REPORT = false;
    /**
     * Null until setupHelper runs, and null again after closeDBHelper; every DAO access in this
     * class goes through it.
     */
    public static NetworkCheckDBHelper helper;

    public static void reportAdvancedNetworkDiagnostics(Context context) throws IOException {
        reportNetworkDiagnostics(context, new NetworkDiagnosticReportBuilder(context, BUILD_ADVANCED_REPORT));
    }

    public static void reportBasicNetworkDiagnostics(Context context) throws IOException {
        reportNetworkDiagnostics(context, new NetworkDiagnosticReportBuilder(context, BUILD_BASIC_REPORT));
    }

    public static void reportNetworkDiagnostics(Context context, NetworkDiagnosticReportBuilder builder) {
        setupHelper(context);
        boolean successfullPost = false;
        try {
            String report = builder.buildReport();
            successfullPost = DiagnosticsHttp.postNetworkReport(context, report);
            if (successfullPost) {
                // Captured before postSavedChecks because buildForReport replaces the builder's
                // check with each stored one.
                NetworkCheck mostRecent = builder.getNetworkCheck();
                postSavedChecks(context, builder);
                // Saved after the re-posting so the current check is not in the queryForAll list
                // and is not sent twice.
                helper.getNetworkCheckDao().saveCheck(mostRecent);
            }
        } catch (Exception e) {
            Log.e(NetworkDiagnosticsReporter.class.getSimpleName(), "when trying to send a report an exception was thrown\n");
            e.printStackTrace();
        }

        // Covers both a post that returned false and an exception raised before the post
        // succeeded; the check is stored so that a later successful report re-posts it.
        if (!successfullPost) {
            helper.getNetworkCheckDao().saveCheck(builder.getNetworkCheck());
        }
    }

    public static String getChecksFromServer(Context context) {
        return DiagnosticsHttp.getNetworkReports(context);
    }

    private static void postSavedChecks(Context context, NetworkDiagnosticReportBuilder builder) throws IOException, JSONException {
        boolean savedCheckPostSuccess;
        NetworkCheckDao networkCheckDao = helper.getNetworkCheckDao();
        PingStatsDao pingStatsDao = helper.getPingStatsDao();
        // Each stored check gets its ping rows reloaded by id, is rebuilt into a report through
        // the same builder, and is deleted only if its post succeeds; checks that fail stay for
        // the next run.
        List<NetworkCheck> networkChecks = networkCheckDao.queryForAll();
        if (networkChecks.size() > 0) {
            for (NetworkCheck networkCheck : networkChecks) {
                networkCheck.setGatewayPing(pingStatsDao.queryForId(networkCheck.getGatewayPing().getId()));
                networkCheck.setOutsidePing(pingStatsDao.queryForId(networkCheck.getOutsidePing().getId()));
                networkCheck.setMokiManagePing(pingStatsDao.queryForId(networkCheck.getMokiManagePing().getId()));
                savedCheckPostSuccess = DiagnosticsHttp.postNetworkReport(context, builder.buildForReport(networkCheck));
                if (savedCheckPostSuccess) {
                    networkCheckDao.delete(networkCheck);
                }
            }
        }
    }

    private static void setupHelper(Context context) {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context, NetworkCheckDBHelper.class);
        }
        // Forces the database open so onCreate or onUpgrade runs now rather than on the first DAO
        // query.
        helper.getWritableDatabase();
    }

    public static void closeDBHelper() {
        if (helper != null) {
            // Pairs with getHelper in setupHelper; setting the field to null makes the next report
            // acquire a helper again.
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    public static ArrayList<NetworkCheck> getCheckArrayFromServer(Context context) {
        return getChecksFromReport(getChecksFromServer(context));
    }

    public static ArrayList<NetworkCheck> getChecksFromReport(String report) {
        ArrayList<NetworkCheck> checks = new ArrayList<>();
        try {
            // An empty or non-array response, such as the empty string that getNetworkReports
            // returns on failure, throws here and yields an empty list.
            JSONArray array = new JSONArray(report);
            for (int i = 0; i < array.length(); i++) {
                JSONObject checksObject = array.optJSONObject(i);
                NetworkCheck check = new NetworkCheck();
                check.convertFromJson(checksObject);
                checks.add(check);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checks;
    }

}
