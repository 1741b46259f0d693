/*
 * Runs three device jobs in one session. Firing DailyRedundancyAlarmReceiver pushes stats and a
 * TokenUpdate check-in. UDID request and response broadcasts answer other apps and take over a
 * shared id when this app asked for one. A device-admin-disabled broadcast to AdminReceiver drops
 * the push registration and the enrolment. Later steps read the Device singleton and the package's
 * Device preferences after earlier steps have changed them, so the steps must run in this order.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.appregistration.receiver.UDIDReceiver;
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
 * J14, J15, J16: the daily check-in, sharing the device id between apps, device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void dailyCheckInUdidSharingAndAdminDisable() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.sharedInstance(app);

        // J14: the daily alarm pushes the status and checks in for a new MDM token.
        int stats = ServerLog.requests(server, "PUT", "/apps/stats").size();
        // The stats count is taken before firing, so exactly one new PUT is expected from the
        // alarm.
        Alarms.fire(DailyRedundancyAlarmReceiver.class);
        ExampleHost.settle();
        assertEquals(stats + 1, ServerLog.requests(server, "PUT", "/apps/stats").size());
        JSONObject checkIn = new JSONObject(ServerLog.last(server, "PUT", "/androidenroll").getString("body"));
        assertEquals("TokenUpdate", checkIn.getString("messageType"));
        assertEquals(36, device.getApiToken().length());

        // J15: another app asks for the device id; the answer carries this device's UDID.
        final List<String> answers = new ArrayList<>();
        // The listener is registered before the request broadcast so the answer is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra(UDIDReceiver.UDID_EXTRA));
            }
        }, new IntentFilter(UDIDReceiver.RESPONSE_ACTION));
        app.sendBroadcast(new Intent(UDIDReceiver.REQUEST_ACTION));
        ExampleHost.settle();
        assertEquals(Device.getDeviceId(app), answers.get(0));
        // This app asked, and another app answers with the shared id: it is taken over.
        app.getSharedPreferences(app.getPackageName() + "Device", 0).edit()
                .putBoolean(UDIDReceiver.REQUESTING_UDID, true).commit();
        // The flag set just before marks this app as the one asking, which is the case in which a
        // response is taken over.
        app.sendBroadcast(new Intent(UDIDReceiver.RESPONSE_ACTION).putExtra(UDIDReceiver.UDID_EXTRA, "shared-udid"));
        ExampleHost.settle();
        assertEquals("shared-udid", device.getUdid());
        // The next daily check-in reports the adopted id everywhere.
        Alarms.fire(DailyRedundancyAlarmReceiver.class);
        ExampleHost.settle();
        // The stats request carries the UDID in its query string and the check-in carries it in
        // its JSON body, so each is checked where it travels.
        assertTrue(ServerLog.last(server, "PUT", "/apps/stats").getString("query").contains("UDID=shared-udid"));
        assertTrue(ServerLog.last(server, "PUT", "/androidenroll").getString("body").contains("\"UDID\":\"shared-udid\""));
        // The REQUESTING_UDID key must be removed, not merely set to false, for contains to return
        // false.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "Device", 0).contains(UDIDReceiver.REQUESTING_UDID));

        // J16: disabling the device admin drops the push registration and the enrolment.
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The shadow must first list the admin as active. Otherwise isAdminActive would already be
        // false and the assertion below would prove nothing.
        shadowOf(policy).setActiveAdmin(admin);
        // The intent is addressed explicitly to the AdminReceiver component.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ExampleHost.settle();
        assertFalse(policy.isAdminActive(admin));
        // An empty string, not null, marks the push registration as dropped.
        assertEquals("", device.getRegId());
        assertFalse(manage.isRegistered());
        // Registration is checked both before and after refresh, so the result holds once the
        // Device is reloaded too.
        device.refresh();
        assertEquals("", device.getTenantHandle());
        assertFalse(manage.isRegistered());
        // The server address is loopback, so the test reaches no outside host.
        assertTrue(server.url().startsWith("http://127.0.0.1"));
        server.stop();
    }
}
