package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J43, J44, J45: a basic check is run against this machine, posted and handed back; extra hosts
 * are checked; reports are read back; a report the server did not take is sent with the next.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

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
        assertTrue(Math.abs(System.currentTimeMillis() - check.getTimeStamp()) < 60000);
        HostStats staticPage = byUrl(check).get(server.url() + "/static");
        assertEquals("pass", staticPage.getResult());
        assertTrue(staticPage.getResponseTime() >= 0 && staticPage.getResponseTime() < 10000);
        assertTrue(check.getDnsResponseTime() >= 0 && check.getDnsResponseTime() < 10000);
        JSONObject posted = new JSONObject(ServerLog.last(server, "POST", "/rest/v1/").getString("body"));
        assertEquals("basic", posted.getString("type"));
        assertEquals(check.getTimeStamp(), posted.getLong("timestamp"));

        // J44: extra hosts are in the check; one that does not answer well fails.
        manage.addHostToCheck(server.url() + "/static", "blip!");
        manage.addHostsToCheck(server.url() + "/missing");
        manage.getCheckWithHosts(callback, false);
        ExampleHost.settle();
        assertEquals("fail", byUrl(checks.get(1)).get(server.url() + "/missing").getResult());
        assertEquals(404, byUrl(checks.get(1)).get(server.url() + "/missing").getResponseCode());

        // J45: the server's reports come back with their URL checks.
        manage.getNetworkChecks(callback);
        ExampleHost.settle();
        assertTrue(reports.get(0).size() >= 2);
        assertFalse(reports.get(0).get(0).getCheckedHosts().isEmpty());

        // With the server gone the report is kept, and sent once the server is back.
        int port = server.port();
        server.stop();
        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        long unsent = checks.get(2).getTimeStamp();
        Map<String, String[]> codes = new HashMap<>();
        server = new ManagementServer(port, codes, "1.0");
        manage.getNetworkCheck(callback, false);
        ExampleHost.settle();
        boolean resent = false;
        for (JSONObject request : ServerLog.requests(server, "POST", "/rest/v1/")) {
            resent |= new JSONObject(request.getString("body")).getLong("timestamp") == unsent;
        }
        assertTrue(resent);
        server.stop();
    }
}
