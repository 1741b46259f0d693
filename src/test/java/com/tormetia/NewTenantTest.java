/*
 * Moves an enrolled device from one tenant to another and checks both the server traffic and the
 * app state. The server gets two enrolment codes, the example host's and "MOVE", each mapped to a
 * tenant handle and a second value. The device enrols with the first code and then moves with the
 * second. The move must unregister once, register under globex, announce completion by exactly one
 * broadcast, and send later alerts under the new handle.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J5: moving an enrolled device to a new tenant; alerts follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTenantTest {

    @Test
    public void unregistersRegistersAndAnnounces() throws Exception {
        // Each code maps to a pair whose first entry is the tenant handle the device ends up with,
        // as the getTenantHandle assertion below shows for "MOVE" and globex.
        Map<String, String[]> codes = new HashMap<>();
        codes.put(ExampleHost.CODE, new String[] {"acme", "1001"});
        codes.put("MOVE", new String[] {"globex", "2002"});
        ManagementServer server = new ManagementServer(0, codes, "1.0");
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals; counting, rather than flagging, lets the assertion catch a duplicate completion
        // broadcast.
        final int[] completed = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter(MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION));

        manage.registerDeviceToANewTenant("MOVE");
        ExampleHost.settle();

        assertEquals(1, completed[0]);
        assertTrue(manage.isRegistered());
        assertEquals("globex", manage.getTenantHandle());
        // Exactly one DELETE shows the old registration was removed once, alongside the PUT that
        // registers the device under globex.
        assertEquals(1, ServerLog.requests(server, "DELETE", "/appregistration").size());
        assertTrue(ServerLog.last(server, "PUT", "/appregistration").getString("query").contains("tenant=globex"));

        // J7: alerts now go out under the new tenant.
        manage.sendAlerts("door-open");
        ExampleHost.settle();
        assertTrue(ServerLog.last(server, "POST", "/apps/alerts").getString("query").contains("tenant=globex"));
        server.stop();
    }
}
