/*
 * Checks alert throttling against a ManagementServer. A first alert is posted at once, while a
 * second alert and a clear sent soon after are held back and an AlertReceiver alarm is set. Firing
 * that alarm after moving the stored last alarm time back sends both. The server is then stopped,
 * and a clear that fails is checked to remain stored under clearedids. Request bodies are read
 * back through ServerLog and parsed as JSON.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.manage.api.alerts.AlertReceiver;
import com.tormetia.standin.ManagementServer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J7: alerts are posted at most once per 15 minutes; the AlertReceiver alarm sends the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Test
    public void sendThrottleRetryAndClear() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();

        manage.sendAlerts("door-open");
        ExampleHost.settle();
        List<JSONObject> posts = ServerLog.requests(server, "POST", "/apps/alerts");
        assertEquals("door-open", new JSONObject(posts.get(0).getString("body"))
                .getJSONArray("alerts").getJSONObject(0).getString("alertid"));
        // Counting the posts so far lets the later ones be found by index.
        int postsBefore = posts.size();

        // Within 15 minutes: queued, and the AlertReceiver alarm is set for later.
        manage.sendAlert("low-paper", "printer 2");
        manage.clearAlerts("door-open");
        ExampleHost.settle();
        // The count is unchanged because both calls fall inside fifteen minutes of the first post.
        assertEquals(postsBefore, ServerLog.requests(server, "POST", "/apps/alerts").size());
        assertNotNull(Alarms.find(AlertReceiver.class));

        // Fifteen minutes later the alarm fires and both the queued alert and the clear go out.
        app.getSharedPreferences("mokimanagealarmmanagerpeferences", Context.MODE_PRIVATE).edit()
                .putLong("lastalarmtime", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        // lastalarmtime was moved 16 minutes back, one minute past the window, so the fired alarm
        // finds the throttle expired and posts.
        Alarms.fire(AlertReceiver.class);
        ExampleHost.settle();
        posts = ServerLog.requests(server, "POST", "/apps/alerts");
        // The queued alert is expected first, at postsBefore, and the clear right after it, at
        // postsBefore + 1.
        JSONObject queued = new JSONObject(posts.get(postsBefore).getString("body"));
        JSONObject cleared = new JSONObject(posts.get(postsBefore + 1).getString("body"));
        assertEquals("printer 2", queued.getJSONArray("alerts").getJSONObject(0).getString("message"));
        assertEquals("clear", cleared.getString("action"));
        assertEquals("door-open", cleared.getJSONArray("alerts").getJSONObject(0).getString("alertid"));

        // A clear that does not reach the server is kept to be sent again.
        server.stop();
        // The time is moved back again so the clear is not merely throttled, and with the server
        // stopped its request fails.
        app.getSharedPreferences("mokimanagealarmmanagerpeferences", Context.MODE_PRIVATE).edit()
                .putLong("lastalarmtime", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        manage.clearAlerts("low-paper");
        ExampleHost.settle();
        // The empty default set makes a missing clearedids key fail the assertion instead of
        // throwing.
        assertTrue(app.getSharedPreferences("mokimanagealarmmanagerpeferences", Context.MODE_PRIVATE)
                .getStringSet("clearedids", Collections.<String>emptySet()).toString().contains("low-paper"));
    }
}
