/*
 * Checks how a settings schema modifier takes effect. The modifier's schema replaces the current
 * one only when it validates. The settings then pass through modifySettings, and the result is
 * both stored and posted to the server. Finally the MokiManage singleton is reset by reflection
 * and started again with other flags, and installing a modifier must then raise no uncaught
 * exception on any thread.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormetia.asm.MokiASM;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J23: a schema modifier's schema and settings are validated, stored and pushed; an invalid
 * schema changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaModifierTest {

    /**
     * Builds a modifier that ignores the current schema and returns the given text parsed fresh
     * each time. It sets Values.sound to true and Version to "2" on whatever settings it receives.
     * JSON errors are rethrown as IllegalStateException.
     */
    static MokiManage.ISettingsSchemaModifier modifier(final String schema) {
        return new MokiManage.ISettingsSchemaModifier() {
            @Override
            public JSONObject modifySchema(JSONObject current) {
                try {
                    return new JSONObject(schema);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public JSONObject modifySettings(JSONObject settings) {
                try {
                    settings.getJSONObject("Values").put("sound", true);
                    return settings.put("Version", "2");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Test
    public void modifiedSchemaIsValidatedStoredAndPushed() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        int posts = ServerLog.requests(server, "POST", "/v2/apps/settings").size();

        // {"Version":2} has no Groups, so validation rejects it: no settings POST follows and the
        // stored schema keeps Version 1.
        manage.setSettingsSchemaModifier(modifier("{\"Version\":2}"));
        ExampleHost.settle();
        assertEquals(posts, ServerLog.requests(server, "POST", "/v2/apps/settings").size());
        assertEquals(1, MokiASM.sharedInstance().getSchema().getInt("Version"));

        manage.setSettingsSchemaModifier(modifier("{\"Version\":2,\"Groups\":[{\"Title\":\"Sound\",\"Settings\":["
                + "{\"Type\":\"ToggleSwitch\",\"Key\":\"sound\",\"Value\":false}]}]}"));
        ExampleHost.settle();
        assertEquals(2, MokiASM.sharedInstance().getSchema().getInt("Version"));
        // The schema's own default for sound is false, so true here can only come from
        // modifySettings having been applied to the stored settings.
        assertTrue(manage.boolForKey("sound"));
        JSONObject posted = new JSONObject(ServerLog.last(server, "POST", "/v2/apps/settings").getString("body"));
        // The posted body holds schema and settings as JSON strings, so each has to be parsed a
        // second time.
        assertEquals(2, new JSONObject(posted.getString("schema")).getInt("Version"));
        assertTrue(new JSONObject(posted.getString("settings")).getJSONObject("Values").getBoolean("sound"));
        server.stop();

        // The app starts again with settings turned off: a modifier is kept and nothing fails.
        Field instance = MokiManage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manage = MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID,
                RuntimeEnvironment.getApplication(), false, true, true);
        ExampleHost.settle();
        final List<Throwable> failures = new ArrayList<>();
        // Collects any exception that escapes a thread; the default handler is set for the whole
        // JVM, not just this test's threads.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable failure) {
                failures.add(failure);
            }
        });
        manage.setSettingsSchemaModifier(modifier("{\"Version\":3}"));
        ExampleHost.settle();
        assertTrue(failures.isEmpty());
    }
}
