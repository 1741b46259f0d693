/*
 * Checks compliance reporting two ways. Firing the ComplianceAlarmReceiver alarm posts a report to
 * the tenant app's path and records the last compliance time. getComplianceReport hands reports to
 * a callback. Setting ADB_ENABLED through Settings.Secure then changes the security info and makes
 * the next callback report fail.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.SecurityInfo;
import com.tormetia.aem.receivers.ComplianceAlarmReceiver;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J34 and J35: compliance reports from the alarm and on request, and the security info they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceTest {

    @Test
    public void alarmAndCallbackReportCompliance() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();

        Alarms.fire(ComplianceAlarmReceiver.class);
        ExampleHost.settle();
        // Only the latest POST to this tenant app's path is parsed, so earlier posts to the same
        // path do not affect the checks.
        JSONObject posted = new JSONObject(ServerLog.last(server, "POST", "/rest/v1/tenants/1001/tenantapps/"
                + ExampleHost.TENANT_APP_ID).getString("body"));
        assertEquals(3, posted.getJSONArray("results").length());
        assertTrue(posted.getJSONObject("message").getBoolean("app_version"));
        // A last compliance time above zero shows the alarm run recorded itself as well as
        // posting.
        assertTrue(Schedule.getInstance(app).getLastComplianceTime() > 0);

        final List<ComplianceReport> reports = new ArrayList<>();
        // One list collects every report across both requests: index 0 is the first report, and
        // index 1 is the one made after ADB is enabled.
        MokiManage.IComplianceReportCallback callback = new MokiManage.IComplianceReportCallback() {
            @Override
            public void reportReceived(ComplianceReport report) {
                reports.add(report);
            }
        };
        manage.getComplianceReport(callback);
        ExampleHost.settle();
        assertTrue(reports.get(0).isCompliant());

        // USB debugging turned on: the security info shows it and the report fails that case.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ADB_ENABLED, "1");
        // The security info is read after the setting changes, and the device is asserted not
        // rooted, so USB debugging is the only flag raised here.
        SecurityInfo info = manage.getSecurityInfo();
        assertTrue(info.isUsbDebuggingEnabled());
        assertFalse(info.isRooted());
        manage.getComplianceReport(callback);
        ExampleHost.settle();
        assertFalse(reports.get(1).isCompliant());
        // getFailedTests holds ids as strings, so the comparison is against "2" and not the number
        // 2.
        assertEquals("2", reports.get(1).getFailedTests().get(0));
        server.stop();
    }
}
