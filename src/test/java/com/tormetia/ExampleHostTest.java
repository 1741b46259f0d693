/*
 * Starts a local ManagementServer and runs ExampleHost.start against it with the enrolment code.
 * It then checks two things: the returned Run (registration reply, MokiManage state, synced
 * settings and heartbeat) and the registration and settings-sync requests the server logged.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tormetia.example.ExampleHost;
import com.tormetia.standin.ManagementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1 and J2 end to end: the example host starts the SDK and enrols the device on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    @Test
    public void startRegistersSyncsAndBeats() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        ExampleHost.Run run = ExampleHost.start(server.url(), ExampleHost.CODE);

        // registration holds the raw JSON reply, so it is parsed before its status field is read.
        assertEquals("registered", new JSONObject(run.registration).getString("status"));
        assertTrue(run.manage.isRegistered());
        assertEquals("acme", run.manage.getTenantHandle());
        assertTrue(run.settings.contains("aemHeartbeatInterval"));
        assertNotNull(run.heartbeat);
        assertTrue(run.heartbeat.contains("status=enrollment"));

        // The registration request carries the code in its query string and the device record,
        // nickname included, in its JSON body.
        JSONObject register = ServerLog.last(server, "PUT", "/appregistration");
        assertTrue(register.getString("query").contains("shortCode=" + ExampleHost.CODE));
        assertEquals("example device", new JSONObject(register.getString("body")).getJSONObject("Device").getString("nickname"));
        JSONObject sync = ServerLog.last(server, "POST", "/v2/apps/settings");
        assertTrue(new JSONObject(sync.getString("body")).has("schema"));
        server.stop();
    }
}
