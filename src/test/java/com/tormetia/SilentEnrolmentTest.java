/*
 * Enrols silently by tenant id, first with an id that no invite maps to and then with 1001.
 * Registration results arrive as broadcasts and are read by index after settling.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J3: silent enrolment with a tenant id; an unknown tenant id fails first.
 */
@RunWith(RobolectricTestRunner.class)
public class SilentEnrolmentTest {

    @Test
    public void enrolsWithAKnownTenantIdOnly() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        Application app = ExampleHost.prepareHost(server.url());
        MokiManage manage = MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID, app, true, true, true);
        List<String> results = Broadcasts.messages(MokiManage.REGISTRATION_COMPLETED_NOTIFICATION);

        // The server answers 404 for a tenant id that no invite maps to, and the device is
        // expected to stay unregistered.
        manage.silentlyRegisterDevice("404404");
        ExampleHost.settle();
        assertTrue(results.get(0).contains("\"error\""));
        assertFalse(manage.isRegistered());

        manage.silentlyRegisterDevice("1001");
        ExampleHost.settle();
        assertTrue(results.get(1).contains("\"registered\""));
        assertTrue(manage.isRegistered());
        // The handle comes from the registration reply, which carries a tenantHandle only when the
        // request named a tenant id.
        assertEquals("acme", manage.getTenantHandle());
        assertTrue(ServerLog.last(server, "PUT", "/appregistration").getString("query").contains("tenantid=1001"));
        server.stop();
    }
}
