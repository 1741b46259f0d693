package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ScheduleDataAccess;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6 then J4: the getters of an enrolled device, then unregistering it.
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
        assertNotNull(manage.getDeviceName());
        assertEquals(manage.getDeviceName(), manage.getSupportId());
        Schedule schedule = Schedule.getInstance(app);
        schedule.setLastHeartBeatTime(1234);
        schedule.save();
        schedule.setLastHeartBeatTime(5678);
        schedule.save();
        ScheduleDataAccess rows = new ScheduleDataAccess(app);
        rows.open();
        assertEquals("the schedule keeps one row", 1, rows.findAll().size());
        rows.close();

        List<String> results = Broadcasts.messages(MokiManage.UNREGISTRATION_COMPLETED_NOTIFICATION);
        manage.unregisterDevice();
        ExampleHost.settle();

        assertEquals("unregistered", new JSONObject(results.get(0)).getString("status"));
        assertFalse(manage.isRegistered());
        assertEquals("", manage.getTenantHandle());
        assertEquals(1, ServerLog.requests(server, "DELETE", "/appregistration").size());
        assertEquals(0, Schedule.getInstance(app).getLastHeartBeatTime());
        server.stop();
    }
}
