/*
 * Checks the settings round trip on an enrolled device. Edited Values are saved, posted together
 * with the schema to /v2/apps/settings, and read back through the typed getters. It then tries a
 * second save while one is pushing, and a save after unregistering. pushed collects the
 * push-completed broadcast messages in arrival order, so each step's message is read by index.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormetia.asm.MokiASM;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J19 and J20: saved settings are stored, pushed and read back by type; refused unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void saveStoresPushesAndReadsBack() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        List<String> pushed = Broadcasts.messages(MokiManage.SETTINGS_PUSH_COMPLETED_NOTIFICATION);

        // A copy made from the settings' text, so the edits stay apart from the object the SDK
        // returned until saveSettings is called.
        JSONObject settings = new JSONObject(manage.getSettings().toString());
        // The heartbeat interval is stored as the string "30", yet numberForKey is expected to
        // return 30. The getters therefore convert by type.
        settings.getJSONObject("Values").put("aemHeartbeatInterval", "30").put("kioskName", "lobby")
                .put("sound", true).put("hosts", new JSONArray("[{\"host\":\"a\"}]"));
        manage.saveSettings(settings);
        ExampleHost.settle();

        assertEquals("", pushed.get(0));
        JSONObject posted = new JSONObject(ServerLog.last(server, "POST", "/v2/apps/settings").getString("body"));
        assertEquals("lobby", new JSONObject(posted.getString("settings")).getJSONObject("Values").getString("kioskName"));
        assertTrue(posted.has("schema"));
        assertTrue(manage.boolForKey("sound"));
        assertEquals(30f, manage.numberForKey("aemHeartbeatInterval"), 0f);
        assertEquals("lobby", manage.stringForKey("kioskName"));
        assertEquals("a", manage.arrayForKey("hosts").getJSONObject(0).getString("host"));

        // Two saves in a row: the second comes while the first is still pushing and is refused
        // with "Already Pushing". That refusal is broadcast before the first push completes.
        manage.saveSettings();
        manage.saveSettings();
        ExampleHost.settle();
        assertEquals("Already Pushing", pushed.get(1));
        assertEquals("", pushed.get(2));
        assertFalse("the push done clears the pending one", MokiASM.sharedInstance().needsPush());

        manage.unregisterDevice();
        ExampleHost.settle();
        // Counts the posts so far, so the test can show that the refused save sends none.
        int posts = ServerLog.requests(server, "POST", "/v2/apps/settings").size();
        manage.saveSettings();
        ExampleHost.settle();
        assertEquals("Not Registered", pushed.get(3));
        assertEquals(posts, ServerLog.requests(server, "POST", "/v2/apps/settings").size());
        server.stop();
    }
}
