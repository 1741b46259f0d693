/*
 * Runs network checks through MokiManage against the ManagementServer and collects the results
 * through one INetworkReportCallback. Its single-check overload appends to checks and its list
 * overload appends to reports. Results are compared with the bodies posted under /rest/v1/. Later
 * steps stop the server, start a new one on the same port and switch the shadow connectivity to
 * mobile data, so the steps depend on running in order and on checks growing by one per call.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J43, J44, J45: a basic check is run against this machine, posted and handed back; extra hosts
 * are checked; reports are read back; a report the server did not take is sent with the next; on
 * mobile data the check completes without a gateway ping.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

    /**
     * Indexes follow call order: checks 0 is the basic check, 1 the advanced one with extra hosts,
     * and 2 the one made while the server is down.
     */
    private final List<NetworkCheck> checks = new ArrayList<>();
    private final List<ArrayList<NetworkCheck>> reports = new ArrayList<>();
    private final MokiManage.INetworkReportCallback callback = new MokiManage.INetworkReportCallback() {
        @Override
        public void reportReceived(NetworkCheck report) {
            checks.add(report);
        }

        @Override
        public void reportReceived(ArrayList<NetworkCheck> received) {
            reports.add(received);
        }
    };

    /**
     * Keys the checked hosts by URL; a URL listed twice keeps its last entry.
     */
    private static Map<String, HostStats> byUrl(NetworkCheck check) {
        Map<String, HostStats> hosts = new HashMap<>();
        for (HostStats host : check.getCheckedHosts()) {
            hosts.put(host.getUrl(), host);
        }
        return hosts;
    }

    @Test
    public void checkPostReadBackAndResend() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;

        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        NetworkCheck check = checks.get(0);
        assertFalse(check.isAdvancedCheck());
        // The timestamp is in milliseconds, within a minute of now, and the posted report must
        // carry the same value.
        assertTrue(Math.abs(System.currentTimeMillis() - check.getTimeStamp()) < 60000);
        HostStats staticPage = byUrl(check).get(server.url() + "/static");
        assertEquals("pass", staticPage.getResult());
        assertTrue(staticPage.getResponseTime() >= 0 && staticPage.getResponseTime() < 10000);
        assertTrue(check.getDnsResponseTime() >= 0 && check.getDnsResponseTime() < 10000);
        JSONObject posted = new JSONObject(ServerLog.last(server, "POST", "/rest/v1/").getString("body"));
        assertEquals("basic", posted.getString("type"));
        assertEquals(check.getTimeStamp(), posted.getLong("timestamp"));

        // J44: extra hosts are in an advanced check; one that does not answer well fails.
        manage.addHostToCheck(server.url() + "/static", "blip!");
        manage.addHostsToCheck(server.url() + "/missing");
        manage.getCheckWithHosts(callback, true);
        ExampleHost.settle();
        assertEquals("fail", byUrl(checks.get(1)).get(server.url() + "/missing").getResult());
        assertEquals(404, byUrl(checks.get(1)).get(server.url() + "/missing").getResponseCode());

        // J45: the server's reports come back with their URL checks, time, type and pings.
        manage.getNetworkChecks(callback);
        ExampleHost.settle();
        assertTrue(reports.get(0).size() >= 2);
        assertFalse(reports.get(0).get(0).getCheckedHosts().isEmpty());
        NetworkCheck advanced = checks.get(1);
        NetworkCheck read = null;
        // Picks the report whose timestamp equals the advanced check's; the last match wins, and
        // read stays null if none matches.
        for (NetworkCheck report : reports.get(0)) {
            read = report.getTimeStamp() == advanced.getTimeStamp() ? report : read;
        }
        assertTrue(read.isAdvancedCheck());
        // Gateway, outside and MokiManage ping figures must survive the round trip, with floats
        // compared to within 0.001.
        assertEquals(advanced.getGatewayPing().getAvgPingTime(), read.getGatewayPing().getAvgPingTime(), 0.001f);
        assertEquals(advanced.getOutsidePing().getMissingPackets(), read.getOutsidePing().getMissingPackets());
        assertEquals(advanced.getMokiManagePing().getMaxPingTime(), read.getMokiManagePing().getMaxPingTime(), 0.001f);

        // With the server gone the report is kept, and sent once the server is back.
        int port = server.port();
        server.stop();
        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        long unsent = checks.get(2).getTimeStamp();
        Map<String, String[]> codes = new HashMap<>();
        // A new server on the same port starts with its own empty log, so finding the unsent
        // check's timestamp among its POSTs shows the kept report was sent with the next check.
        server = new ManagementServer(port, codes, "1.0");
        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        boolean resent = false;
        for (JSONObject request : ServerLog.requests(server, "POST", "/rest/v1/")) {
            resent |= new JSONObject(request.getString("body")).getLong("timestamp") == unsent;
        }
        assertTrue(resent);

        // On mobile data there is no gateway to ping: the check still completes and is posted.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        assertEquals("cellular", checks.get(checks.size() - 1).getNetworkType());
        boolean cellularPosted = false;
        for (JSONObject request : ServerLog.requests(server, "POST", "/rest/v1/")) {
            JSONObject report = new JSONObject(request.getString("body"));
            cellularPosted |= report.getString("networkType").equals("cellular")
                    && report.getJSONObject("checks").getJSONObject("pingDefGateway").getString("result").equals("fail");
        }
        assertTrue(cellularPosted);
        assertFalse("no ping, no report", new PingStats("", 0).isValidObject());
        server.stop();
    }
}
