/*
 * Follows push handling after enrolment: the stored push registration id, the heartbeats and stats
 * that follow, and incoming messages. Messages arrive first as a GCM broadcast and then as a C2DM
 * service start. Monitoring commands must produce their report and an acknowledgement heartbeat,
 * and the internal command intent must be restricted to the app's own package. The test also
 * checks how wrapped messages are typed, and that settings-pull and unenrol messages reach the
 * server. All server-side checks read the request record through ServerLog after
 * ExampleHost.settle.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tormetia.appregistration.model.Device;
import com.tormetia.example.ExampleHost;
import com.tormetia.gcm.message.GCMMessage;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J11 and J12: push registration after enrolment, then push messages through GCM and C2DM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Wraps a payload in the notification object under the data.action extra. The payload is
     * spliced in as raw text, so it must itself be valid JSON: {"masm_update":"pull"} becomes
     * {"notification":{"payload":{"masm_update":"pull"}}}.
     */
    private static Intent message(String action, String payload) {
        return new Intent(action).putExtra("data.action",
                "{\"notification\":{\"payload\":" + payload + "}}");
    }

    @Test
    public void registrationThenCommandPullAndUnenrolMessages() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();

        // J11: the push service's registration id is stored and monitoring starts with a status push.
        assertTrue(Device.sharedInstance(app).getRegId().startsWith("YOUR_GCM_SENDER_ID:"));
        // An at-least bound, not an exact count, on the heartbeats sent once monitoring started.
        assertTrue(ServerLog.requests(server, "GET", "/apps/heartbeat").size() >= 2);
        assertFalse(ServerLog.requests(server, "PUT", "/apps/stats").isEmpty());

        // J12, GCM: a monitoring command runs and is acknowledged.
        app.sendBroadcast(message("com.google.android.c2dm.intent.RECEIVE",
                "{\"isAEM\":true,\"command\":\"push_location\",\"commandUUID\":\"gcm-1\"}").addCategory(app.getPackageName()));
        ExampleHost.settle();
        assertEquals("{\"location\":\"unknown\"}", ServerLog.last(server, "PUT", "/apps/devicelocation").getString("body"));
        // The acknowledgement is the latest heartbeat POST, whose body echoes the command's
        // commandUUID with status acknowledged.
        JSONObject ack = new JSONObject(ServerLog.last(server, "POST", "/apps/heartbeat").getString("body"));
        assertEquals("gcm-1", ack.getString("commandUUID"));
        assertEquals("acknowledged", ack.getString("status"));

        // J12, C2DM: the same through the C2DM service.
        app.startService(message("com.google.android.c2dm.intent.RECEIVE",
                "{\"isAEM\":true,\"command\":\"push_stats\",\"commandUUID\":\"c2dm-1\"}").setPackage(app.getPackageName()));
        ExampleHost.settle();
        ack = new JSONObject(ServerLog.last(server, "POST", "/apps/heartbeat").getString("body"));
        assertEquals("c2dm-1", ack.getString("commandUUID"));
        Intent command = null;
        // Keeps the last broadcast with the command action; if none was sent, command stays null
        // and the getPackage call below fails the test with a NullPointerException.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.tormetia.aem.aemCommandIntent".equals(sent.getAction())) {
                command = sent;
            }
        }
        assertEquals("the command stays inside the app", app.getPackageName(), command.getPackage());

        // A wrapped message is typed by the key it comes under.
        assertEquals(GCMMessage.GCMMessageType.ASM, new GCMMessage("{\"asm\":{\"id\":1}}").getType());
        assertEquals(GCMMessage.GCMMessageType.FOLLOW_ME, new GCMMessage("{\"followMe\":{\"id\":2}}").getType());
        assertEquals(GCMMessage.GCMMessageType.CUSTOM, new GCMMessage("{\"custom\":{\"id\":3}}").getType());
        assertEquals(GCMMessage.GCMMessageType.COMPLIANCE, new GCMMessage("{\"compliance\":{\"id\":4}}").getType());

        // A settings pull, then an unenrol.
        int pulls = ServerLog.requests(server, "GET", "/v2/apps/settings").size();
        app.sendBroadcast(message("com.google.android.c2dm.intent.RECEIVE", "{\"masm_update\":\"pull\"}")
                .addCategory(app.getPackageName()));
        ExampleHost.settle();
        assertEquals(pulls + 1, ServerLog.requests(server, "GET", "/v2/apps/settings").size());

        app.sendBroadcast(message("com.google.android.c2dm.intent.RECEIVE", "{\"masm_update\":\"unenroll\"}")
                .addCategory(app.getPackageName()));
        ExampleHost.settle();
        // The unenrol message must leave the device unregistered after exactly one DELETE of the
        // registration.
        assertFalse(manage.isRegistered());
        assertEquals(1, ServerLog.requests(server, "DELETE", "/appregistration").size());
        server.stop();
    }
}
