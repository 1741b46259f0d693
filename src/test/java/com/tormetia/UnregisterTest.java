/*
 * Enrols a device and checks the getters, then imitates an app restart by clearing three
 * singletons. It unregisters from the rebuilt instance. After unregistering it checks the server's
 * DELETE, the local tenant handle and the schedule's heartbeat time.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ScheduleDataAccess;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6 then J4: the getters of an enrolled device, then unregistering it after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {

    @Test
    public void gettersThenUnregisterRemovesRecordTenantAndSchedule() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(manage.isRegistered());
        assertEquals("acme", manage.getTenantHandle());
        assertEquals("1001", manage.getTenantId());
        assertEquals(ExampleHost.CODE, manage.getInviteCode());
        assertEquals(ExampleHost.API_KEY, manage.getApiKey());
        assertEquals("example device", manage.getDeviceName());
        assertEquals(Device.sharedInstance(app).getSupportID(), manage.getSupportId());
        // The support id is taken from the Device record and must differ from the device name.
        assertNotEquals(manage.getDeviceName(), manage.getSupportId());
        Schedule schedule = Schedule.getInstance(app);
        // Saving twice with different times must leave one row, so a save updates the schedule
        // instead of adding a row.
        schedule.setLastHeartBeatTime(1234);
        schedule.save();
        schedule.setLastHeartBeatTime(5678);
        schedule.save();
        ScheduleDataAccess rows = new ScheduleDataAccess(app);
        rows.open();
        assertEquals("the schedule keeps one row", 1, rows.findAll().size());
        rows.close();

        // The app starts again: a new SDK instance over the stored device record.
        for (Class<?> type : new Class<?>[] {MokiManage.class, AppRegistration.class, Device.class}) {
            // MokiManage keeps its singleton in a field named instance, and the other two keep
            // theirs in sharedInstance. Clearing all three makes the next sharedInstance call
            // rebuild from the stored device record.
            Field instance = type.getDeclaredField(type == MokiManage.class ? "instance" : "sharedInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        manage = MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID, app, true, true, true);
        ExampleHost.settle();
        // The tenant id survives the restart, so it was read back from storage.
        assertEquals("1001", manage.getTenantId());

        List<String> results = Broadcasts.messages(MokiManage.UNREGISTRATION_COMPLETED_NOTIFICATION);
        manage.unregisterDevice();
        ExampleHost.settle();

        assertEquals("unregistered", new JSONObject(results.get(0)).getString("status"));
        assertFalse(manage.isRegistered());
        assertEquals("", manage.getTenantHandle());
        List<JSONObject> deletes = ServerLog.requests(server, "DELETE", "/appregistration");
        assertEquals(1, deletes.size());
        // The single DELETE names tenant 1001, the id read back after the restart.
        assertTrue(deletes.get(0).getString("query").contains("tenantid=1001"));
        // Unregistering resets the last heartbeat time to 0.
        assertEquals(0, Schedule.getInstance(app).getLastHeartBeatTime());
        server.stop();
    }
}
