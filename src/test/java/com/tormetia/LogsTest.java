/*
 * Builds the host with prepareHost and MokiManage.sharedInstance rather than ExampleHost.start, so
 * the SDK runs without a tenant until registerDevice is called partway through. Stored logs are
 * read straight from LogDataAccess, alarms are fired by receiver class, and an upload shows up as
 * a PUT to the upload URL plus a status report. The steps depend on each other: each upload must
 * empty the store so the next count starts from zero, and the last step stops the server so the
 * upload fails.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.manage.api.SessionManager;
import com.tormetia.standin.ManagementServer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * J29, J30, J35, J42: device logs stored by the log alarm (with the Wi-Fi network's strength and
 * security), uploaded by the store-logs alarm and by sessions; no upload without a tenant; a failed
 * upload keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Opens, reads every row and closes on each call, so every count below is a fresh read of the
     * store.
     */
    private static List<Log> storedLogs(Context context) {
        LogDataAccess logs = new LogDataAccess(context);
        logs.open();
        List<Log> all = logs.findAll();
        logs.close();
        return all;
    }

    @Test
    public void storeUploadSessionsAndFailures() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        Application app = ExampleHost.prepareHost(server.url());
        MokiManage manage = MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID, app, true, true, true);

        // No tenant yet: a session end uploads nothing.
        SessionManager.endSession(app);
        ExampleHost.settle();
        assertEquals(0, ServerLog.requests(server, "GET", "/apps/requestLogUploadURLS").size());

        manage.registerDevice(ExampleHost.CODE);
        ExampleHost.settle();

        // J29: the log alarm stores a device log, read back whole; on Wi-Fi "lab" it has the
        // network's signal strength and security.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The connected network and its scan entry share SSID lab and level -48; the stored log is
        // expected to record Wi-Fi strength 4, and the scan entry's capabilities become the
        // reported security level.
        shadowOf(wifi.getConnectionInfo()).setSSID("lab");
        shadowOf(wifi.getConnectionInfo()).setRssi(-48);
        ScanResult lab = new ScanResult();
        lab.SSID = "lab";
        lab.level = -48;
        lab.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi).setScanResults(Collections.singletonList(lab));
        // A non-UTC default zone shows the timestamp is written in UTC: parsed as UTC it must land
        // within 600000 ms (ten minutes) of now, which a five-hour shift would break.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        Alarms.fire(LogAlarmReceiver.class);
        ExampleHost.settle();
        List<Log> logs = storedLogs(app);
        assertEquals(1, logs.size());
        Log.DeviceStatus status = logs.get(0).getDeviceStatus();
        assertNotNull(status.getStorage());
        assertNotNull(status.getMemory());
        assertNotNull(status.getKnownProcesses());
        assertEquals(4, status.getWifiSignalStrength(), 0f);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue("stamped in UTC", Math.abs(utc.parse(status.getTimeStamp()).getTime() - System.currentTimeMillis()) < 600000);
        assertEquals("[WPA2-PSK-CCMP]", manage.getSecurityInfo().getWifiSecurityLevel());

        // J30: the store-logs alarm uploads them through the URL the server hands out.
        Alarms.fire(StoreLogsAlarmReceiver.class);
        ExampleHost.settle();
        // The upload body holds the one stored log under LogItems, and after the status report
        // marks the file COMPLETED the store is empty.
        JSONObject upload = ServerLog.last(server, "PUT", "/upload/");
        assertEquals(1, new JSONObject(upload.getString("body")).getJSONArray("LogItems").length());
        JSONObject report = new JSONObject(ServerLog.last(server, "POST", "/apps/reportAppLogsStatus").getString("body"));
        assertEquals("COMPLETED", report.getJSONArray("files").getJSONObject(0).getString("status"));
        assertEquals(0, storedLogs(app).size());
        // The next upload is due a day after this one, also after monitoring starts again.
        manage.pause();
        manage.resume();
        assertTrue(Alarms.find(StoreLogsAlarmReceiver.class).triggerAtTime > System.currentTimeMillis() + 23 * 3600000L);

        // J42: a new session uploads what was stored.
        Alarms.fire(LogAlarmReceiver.class);
        ExampleHost.settle();
        // A session id above zero shows that resume started a session from the session
        // preferences.
        SessionManager.resume(app, app.getSharedPreferences("session", Context.MODE_PRIVATE));
        ExampleHost.settle();
        assertTrue(SessionManager.getSessionId() > 0);
        assertEquals(2, ServerLog.requests(server, "PUT", "/upload/").size());
        assertEquals(0, storedLogs(app).size());

        // Without the server the upload fails and the logs stay.
        // On a GSM network at full strength, the top of the 0 to 4 scale.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM cell with RSSI -51 is in place before the log is stored, and the log that is kept
        // records cell strength 4.
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build())).build());
        Alarms.fire(LogAlarmReceiver.class);
        ExampleHost.settle();
        // The server stops after the log is stored but before the upload, so only the upload fails
        // and the row stays.
        server.stop();
        Alarms.fire(StoreLogsAlarmReceiver.class);
        ExampleHost.settle();
        assertEquals(1, storedLogs(app).size());
        assertEquals(4, storedLogs(app).get(0).getDeviceStatus().getCellSignalStrength(), 0f);
    }
}
