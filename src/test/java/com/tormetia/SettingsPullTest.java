/*
 * Checks the settings sync and pull cycle against the server. The schema is uploaded once per
 * schema version, and a second pull started while one runs reports Already Pulling. A pulled copy
 * of an older version is migrated into the current one. A pull against a stopped server reports an
 * error and keeps the stored values. The last steps cover two more failures: a sync whose upload
 * fails records no schema version, and unreadable stored settings fall back to the schema's
 * defaults.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J21 and J22: the sync after enrolment uploads the schema once per version; a pull brings the
 * server's settings, migrating an older copy; a failed pull says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPullTest {

    /**
     * Stores settings on the server for this device's id; they travel as a JSON string inside the
     * body's settings field.
     */
    private static void serverHasSettings(ManagementServer server, String settings) throws Exception {
        String udid = Device.getDeviceId(RuntimeEnvironment.getApplication());
        ServerLog.call(server, "POST", "/v2/apps/settings?UDID=" + udid,
                new JSONObject().put("settings", settings).toString());
    }

    @Test
    public void syncOncePerVersionThenPullAndMigrate() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        assertEquals(1, ServerLog.requests(server, "POST", "/v2/apps/settings").size());

        // Enrolling again syncs again: the schema version is the same, so nothing is uploaded.
        manage.silentlyRegisterDevice("1001");
        ExampleHost.settle();
        assertEquals(1, ServerLog.requests(server, "POST", "/v2/apps/settings").size());

        List<String> pulled = Broadcasts.messages(MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION);
        serverHasSettings(server, "{\"Values\":{\"aemHeartbeatInterval\":\"45\"},\"Version\":\"1\"}");
        MokiASM.sharedInstance().pullSettings();
        // The second call comes while the first is still running, so its Already Pulling message
        // is seen first and the first pull's success after it.
        MokiASM.sharedInstance().pullSettings();
        ExampleHost.settle();
        assertEquals("Already Pulling", pulled.get(0));
        assertEquals("success", pulled.get(1));
        assertFalse("the pull done clears the pending one", MokiASM.sharedInstance().needsPull());
        assertEquals("45", manage.stringForKey("aemHeartbeatInterval"));

        // A copy of an older version is carried into the current one.
        serverHasSettings(server, "{\"Values\":{\"aemHeartbeatInterval\":\"20\",\"gone\":\"x\"},\"Version\":\"0\"}");
        MokiASM.sharedInstance().pullSettings();
        ExampleHost.settle();
        assertEquals("20", manage.stringForKey("aemHeartbeatInterval"));
        assertFalse(manage.getSettings().getJSONObject("Values").has("gone"));
        assertEquals("1", manage.getSettings().getString("Version"));

        server.stop();
        MokiASM.sharedInstance().pullSettings();
        ExampleHost.settle();
        assertEquals("An Error Has Occurred", pulled.get(pulled.size() - 1));
        assertEquals("20", manage.stringForKey("aemHeartbeatInterval"));

        // A sync whose upload fails leaves the schema version unrecorded, so the next one sends it.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Removing the recorded version first means the -1 check can pass only if the failed sync
        // wrote nothing.
        prefs.edit().remove("ASMSchemaVersion").commit();
        MokiASM.sharedInstance().syncSettings();
        ExampleHost.settle();
        assertEquals(-1, prefs.getInt("ASMSchemaVersion", -1));

        // Stored settings that cannot be read, and no server to pull from: the schema's defaults.
        try (FileOutputStream out = app.openFileOutput("ASMSettings.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the stored file cannot be parsed.
            out.write("{\"Values\":".getBytes("UTF-8"));
        }
        Field cached = MokiASM.class.getDeclaredField("settings");
        cached.setAccessible(true);
        // Clearing the cached settings field makes getSettings go back to storage rather than
        // return the object already held.
        cached.set(MokiASM.sharedInstance(), null);
        assertTrue(MokiASM.sharedInstance().getSettings().getJSONObject("Values").has("aemHeartbeatInterval"));
    }
}
