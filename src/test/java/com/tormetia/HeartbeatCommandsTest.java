/*
 * Queues every command in COMMANDS for this device on the ManagementServer and fires the heartbeat
 * alarm once. It then checks the acknowledgement posted for each command and the effect each
 * produces, seen either as server requests or as broadcasts caught by listen. Afterwards the SDK's
 * command intent is sent directly, to show that start_followme runs from a push and that an
 * unreadable command still releases the wake lock.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.appregistration.model.Device;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * J31 and J32: the heartbeat runs every command the server returns and acknowledges each; Follow
 * Me is refused from a heartbeat and started from a push.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatCommandsTest {

    /**
     * Each is queued with payload session-1; start_followme alone is expected to be acknowledged
     * with error when it comes from a heartbeat.
     */
    private static final String[] COMMANDS = {"push_stats", "sync_logs", "push_screenshot", "push_location",
            "push_compliance_report", "start_followme", "push_basic_network", "push_advanced_network", "reboot_kiosk"};

    /**
     * Returns the live list the receiver fills, so the caller sees broadcasts arriving after this
     * returns. The filter lists the app's package as a category because an intent carrying a
     * category only matches a filter that lists it.
     */
    private static List<Intent> listen(Application app, String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Counts POSTs under /rest/v1/ whose path ends with resource; optString keeps a request
     * without a path from throwing.
     */
    private static long posts(ManagementServer server, String resource) throws Exception {
        return ServerLog.requests(server, "POST", "/rest/v1/").stream()
                .filter(request -> request.optString("path").endsWith(resource)).count();
    }

    @Test
    public void heartbeatRunsAndAcknowledgesEveryCommand() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        ExampleHost.start(server.url(), ExampleHost.CODE);
        Application app = RuntimeEnvironment.getApplication();
        String udid = Device.getDeviceId(app);
        List<Intent> screenshots = listen(app, MokiManage.SCREEN_SHOT_INTENT);
        List<Intent> custom = listen(app, MokiManage.CUSTOM_ACTION_INTENT);
        List<Intent> followMe = listen(app, MokiManage.FOLLOW_ME_INTENT);
        // Maps each server-issued commandUUID back to its command name, since an acknowledgement
        // carries only the UUID.
        Map<String, String> uuids = new HashMap<>();
        for (String command : COMMANDS) {
            JSONObject queued = new JSONObject(ServerLog.call(server, "POST", "/standin/devices/" + udid + "/commands",
                    new JSONObject().put("command", command).put("payload", "session-1").toString()));
            uuids.put(queued.getString("commandUUID"), command);
        }
        // Baselines taken before the heartbeat, so only the requests it causes are counted.
        int stats = ServerLog.requests(server, "PUT", "/apps/stats").size();
        long networkReports = posts(server, "/networkreports");

        Alarms.fire(HeartBeatAlarmReceiver.class);
        ExampleHost.settle();

        // The routine heartbeat reports status idle, where the one at enrolment reports
        // enrollment.
        assertTrue(ServerLog.last(server, "GET", "/apps/heartbeat").getString("query").contains("status=idle"));
        Map<String, String> statuses = new HashMap<>();
        // Each POST to /apps/heartbeat is one acknowledgement; its UUID is turned back into a
        // command name, and a UUID missing from uuids would land under a null key.
        for (JSONObject ack : ServerLog.requests(server, "POST", "/apps/heartbeat")) {
            JSONObject body = new JSONObject(ack.getString("body"));
            statuses.put(uuids.get(body.getString("commandUUID")), body.getString("status"));
        }
        for (String command : COMMANDS) {
            assertEquals(command, command.equals("start_followme") ? "error" : "acknowledged", statuses.get(command));
        }
        assertEquals(stats + 1, ServerLog.requests(server, "PUT", "/apps/stats").size());
        assertEquals(1, ServerLog.requests(server, "GET", "/apps/requestLogUploadURLS").size());
        assertEquals(1, screenshots.size());
        assertEquals(1, ServerLog.requests(server, "PUT", "/apps/devicelocation").size());
        assertEquals(1, posts(server, "/compliancereports"));
        // push_basic_network, push_advanced_network and the heartbeat's own check.
        assertTrue(posts(server, "/networkreports") - networkReports >= 3);
        assertEquals("reboot_kiosk", custom.get(0).getStringExtra(MokiManage.CUSTOM_ACTION_MESSAGE));
        // start_followme was refused, so no Follow Me intent reached the app.
        assertEquals(0, followMe.size());

        // J32: the same command pushed to the device starts Follow Me.
        app.sendBroadcast(new Intent("com.tormetia.aem.aemCommandIntent").setPackage(app.getPackageName())
                .putExtra("command", "{\"command\":\"start_followme\",\"commandUUID\":\"f-1\",\"payload\":\"session-9\"}"));
        ExampleHost.settle();
        assertEquals("session-9", followMe.get(0).getStringExtra("sessionId"));
        JSONObject ack = new JSONObject(ServerLog.last(server, "POST", "/apps/heartbeat").getString("body"));
        assertEquals("f-1", ack.getString("commandUUID"));
        assertEquals("acknowledged", ack.getString("status"));

        // A command that cannot be read still lets the service's wake lock go.
        app.sendBroadcast(new Intent("com.tormetia.aem.aemCommandIntent").setPackage(app.getPackageName())
                .putExtra("command", "{\"command\":"));
        ExampleHost.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        server.stop();
    }
}
