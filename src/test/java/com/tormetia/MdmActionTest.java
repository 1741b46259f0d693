/*
 * Makes AdminReceiver an active device admin, then feeds action names straight to
 * MDMAction.handleActionMessage. Each effect is checked on the shadow DevicePolicyManager or
 * PowerManager, together with the acknowledgement PUT to /androidmanage. A receiver registered for
 * the SDK's rebroadcast action shows actions reaching the app. All steps share one server and
 * registration, and removeprofile comes last because it leaves the device unregistered.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tormetia.appregistration.MDMAction;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * J13 and J17: MDM actions, each acknowledged; a returned action runs; an action rebroadcast to
 * the app reaches NotificationReceiver and its listeners; removeprofile unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmActionTest {

    /**
     * The newest /androidmanage body, which carries CommandUUID and Status, plus QueryResponses
     * for a query.
     */
    private static JSONObject ack(ManagementServer server) throws Exception {
        return new JSONObject(ServerLog.last(server, "PUT", "/androidmanage").getString("body"));
    }

    @Test
    public void actionsRunAndAreAcknowledged() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // Filled by every broadcast of the rebroadcast action; the first caught comes from the
        // query action and the last from push_notification.
        final List<Intent> rebroadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rebroadcasts.add(intent);
            }
        }, new IntentFilter("com.tormetia.manage.MokiManangeAction"));
        MDMAction action = new MDMAction(app);

        action.handleActionMessage(app, "wipe", "w-1", new JSONObject());
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
        assertEquals("w-1", ack(server).getString("CommandUUID"));
        assertEquals("acknowledged", ack(server).getString("Status"));
        // Sending w-1 again leaves the wipe count at 1.
        action.handleActionMessage(app, "wipe", "w-1", new JSONObject());
        assertEquals("a command already run is not run again", 1, shadowOf(policy).getWipeCalledTimes());

        action.handleActionMessage(app, "resetpass", "r-1", new JSONObject());
        // resetpass sets an empty password.
        assertEquals("", shadowOf(policy).getLastSetPassword());
        action.handleActionMessage(app, "wake", "k-1", new JSONObject());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After eleven seconds of main-looper time the lock taken by wake has been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse("the screen is woken, not kept on", ShadowPowerManager.getLatestWakeLock().isHeld());

        action.handleActionMessage(app, "query", "q-1", new JSONObject());
        // query answers with this device's id under UDID.
        assertEquals(Device.getDeviceId(app), ack(server).getJSONObject("QueryResponses").getString("UDID"));

        // callidle: the server's queued action comes back and runs.
        ServerLog.call(server, "POST", "/standin/devices/" + Device.getDeviceId(app) + "/actions", "{\"action\":\"lock\"}");
        action.handleActionMessage(app, "callidle", "", new JSONObject());
        List<JSONObject> acks = ServerLog.requests(server, "PUT", "/androidmanage");
        assertEquals("idle", new JSONObject(acks.get(acks.size() - 2).getString("body")).getString("Status"));
        assertEquals("lock acknowledged", "acknowledged", ack(server).getString("Status"));

        // J17: a push notification for this app reaches the SDK's listeners (a settings pull).
        int pulls = ServerLog.requests(server, "GET", "/v2/apps/settings").size();
        // token is the host's API key, and the payload's masm_update value pull is expected to
        // cause exactly one more settings GET.
        action.handleActionMessage(app, "push_notification", "p-1", new JSONObject()
                .put("token", ExampleHost.API_KEY)
                .put("notification", new JSONObject().put("payload", "{\"masm_update\":\"pull\"}")));
        ExampleHost.settle();
        assertEquals("query", rebroadcasts.get(0).getStringExtra("action"));
        // getPackage equal to the app's package shows the rebroadcast is addressed only to this
        // app.
        assertEquals("kept inside the app", app.getPackageName(), rebroadcasts.get(0).getPackage());
        assertEquals("push_notification", rebroadcasts.get(rebroadcasts.size() - 1).getStringExtra("action"));
        assertEquals(pulls + 1, ServerLog.requests(server, "GET", "/v2/apps/settings").size());

        action.handleActionMessage(app, "removeprofile", "x-1", new JSONObject());
        ExampleHost.settle();
        assertFalse(manage.isRegistered());
        server.stop();
    }
}
