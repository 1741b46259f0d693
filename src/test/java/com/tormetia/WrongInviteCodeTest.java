package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tormetia.example.ExampleHost;
import com.tormetia.standin.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J2's error path: a wrong invite code ends in the failure broadcast, the device unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongInviteCodeTest {

    @Test
    public void wrongCodeFailsAndLeavesTheDeviceUnregistered() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        ExampleHost.Run run = ExampleHost.start(server.url(), "NOT-A-CODE");

        assertEquals("FAILED", run.registration);
        assertFalse(run.manage.isRegistered());
        assertEquals("", run.manage.getTenantHandle());
        assertEquals(0, ServerLog.requests(server, "PUT", "/appregistration").size());
        server.stop();
    }
}
