/*
 * Walks the monitoring alarms of one enrolled host through start, a log-interval change, settings
 * pulls, pause, resume and a boot broadcast. After each step it checks, with Alarms.find by
 * receiver class, which alarms are set. The order matters, since each step starts from the alarm
 * state the previous one left.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.tormetia.aem.receivers.ComplianceAlarmReceiver;
import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.asm.MokiASM;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J28, J38, J39, J40, J41: monitoring alarms as they are started, rescheduled, paused and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /**
     * The alarms that pause cancels and resume restores; ComplianceAlarmReceiver is not among them
     * and is checked on its own.
     */
    private static final Class<?>[] PAUSED = {LogAlarmReceiver.class, StoreLogsAlarmReceiver.class,
            DailyRedundancyAlarmReceiver.class, HeartBeatAlarmReceiver.class};

    @Test
    public void alarmsStartRescheduleBootPauseResume() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        Application app = RuntimeEnvironment.getApplication();

        // J28: every monitoring alarm is set and the enrolment heartbeat went out.
        for (Class<?> receiver : PAUSED) {
            // The receiver's simple name is the failure message, naming the alarm that is missing.
            assertNotNull(receiver.getSimpleName(), Alarms.find(receiver));
        }
        assertNotNull(Alarms.find(ComplianceAlarmReceiver.class));
        assertTrue(ServerLog.last(server, "GET", "/apps/heartbeat").getString("query").contains("status=enrollment"));

        // J41: the log alarm follows the interval the app sets.
        manage.setLogIntervalInMinutes(2);
        ExampleHost.settle();
        assertEquals(2 * 60 * 1000, Alarms.find(LogAlarmReceiver.class).interval);

        // J39: a settings pull reschedules the heartbeat and compliance alarms.
        HeartBeatAlarmReceiver.cancel(app);
        ComplianceAlarmReceiver.cancel(app);
        MokiASM.sharedInstance().pullSettings();
        ExampleHost.settle();
        assertNotNull(Alarms.find(HeartBeatAlarmReceiver.class));
        assertNotNull(Alarms.find(ComplianceAlarmReceiver.class));

        // J40: pause cancels the monitoring alarms, and a pull then leaves them off.
        manage.pause();
        for (Class<?> receiver : PAUSED) {
            assertNull(receiver.getSimpleName(), Alarms.find(receiver));
        }
        // While paused, a pull must not rearm the heartbeat alarm.
        MokiASM.sharedInstance().pullSettings();
        ExampleHost.settle();
        assertNull(Alarms.find(HeartBeatAlarmReceiver.class));
        manage.resume();
        for (Class<?> receiver : PAUSED) {
            assertNotNull(receiver.getSimpleName(), Alarms.find(receiver));
        }

        // J38: after a boot monitoring starts again.
        manage.pause();
        int heartbeats = ServerLog.requests(server, "GET", "/apps/heartbeat").size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ExampleHost.settle();
        assertNotNull(Alarms.find(HeartBeatAlarmReceiver.class));
        assertEquals(heartbeats + 1, ServerLog.requests(server, "GET", "/apps/heartbeat").size());
        assertTrue(ServerLog.last(server, "GET", "/apps/heartbeat").getString("query").contains("status=startup"));
        server.stop();
    }
}
