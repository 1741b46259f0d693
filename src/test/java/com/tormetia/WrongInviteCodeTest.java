/*
 * Takes enrolment down two failure paths: an invite code the server does not know, then the right
 * code after the server is stopped. Both must end in the FAILED result with the device
 * unregistered.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J2's error paths: a wrong invite code, or no server, ends in the failure broadcast with the
 * device unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongInviteCodeTest {

    @Test
    public void wrongCodeOrNoServerFailsAndLeavesTheDeviceUnregistered() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        ExampleHost.Run run = ExampleHost.start(server.url(), "NOT-A-CODE");

        assertEquals("FAILED", run.registration);
        assertFalse(run.manage.isRegistered());
        assertEquals("", run.manage.getTenantHandle());
        // No PUT reached /appregistration, so the failure came before any registration request.
        assertEquals(0, ServerLog.requests(server, "PUT", "/appregistration").size());

        // With the server gone, a right code fails the same way.
        server.stop();
        List<String> results = Broadcasts.messages(MokiManage.REGISTRATION_COMPLETED_NOTIFICATION);
        // With the server stopped the connection fails, and that failure must end in the same
        // FAILED broadcast.
        run.manage.registerDevice(ExampleHost.CODE);
        ExampleHost.settle();
        assertEquals("FAILED", results.get(0));
        assertFalse(run.manage.isRegistered());
    }
}
