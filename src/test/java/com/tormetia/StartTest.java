/*
 * Starts MokiManage the way a host app does and checks what the start leaves behind. That is the
 * stored key, app id and base URL, the crash handler, the default settings, and a receiver for the
 * remote unregister broadcast. Each test gets its own server from the Before and After methods.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;
import com.tormetia.standin.ManagementServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: MokiManage starts as an app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ManagementServer server;

    @Before
    public void startServer() throws Exception {
        server = ExampleHost.startServer();
    }

    @After
    public void stopServer() {
        // Runs after every test even when an assertion fails, so the server is always stopped.
        server.stop();
    }

    @Test
    public void startWritesSettingsLoadsSchemaAndListens() throws Exception {
        Application app = ExampleHost.prepareHost(server.url());
        MokiManage manage = MokiManage.sharedInstance("key-1", "app-1", app, true, true, true);

        assertEquals(manage, MokiManage.sharedInstance());
        // The preferences file is named after the package with "mokimanage" appended.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
        assertEquals("key-1", prefs.getString("apiKey", null));
        assertEquals("app-1", prefs.getString("tenantAppId", null));
        assertEquals(server.url(), prefs.getString("baseurl", null));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        JSONObject values = manage.getSettings().getJSONObject("Values");
        // The default interval is held as the string "60", and numberForKey is expected to return
        // it as the number 60.
        assertEquals("60", values.getString("aemHeartbeatInterval"));
        assertEquals(60f, manage.numberForKey("aemHeartbeatInterval"), 0f);
        assertFalse(manage.isRegistered());

        // The remote unregister broadcast reaches the SDK's receiver, which unregisters.
        List<String> done = Broadcasts.messages(MokiManage.UNREGISTRATION_COMPLETED_NOTIFICATION);
        // The action is the SDK's unregister action prefixed with the package name.
        app.sendBroadcast(new Intent(app.getPackageName() + "com.tormetia.manage.api.unregister"));
        ExampleHost.settle();
        // Exactly one completion broadcast, so the broadcast was handled once.
        assertEquals(1, done.size());
        assertNotNull(done.get(0));
    }
}
