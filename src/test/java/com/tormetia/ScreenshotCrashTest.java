/*
 * Sends a screenshot through upload and a crash through the SDK's uncaught-exception path, against
 * the server ExampleHost starts. The screenshot step asks for an upload URL with a .png name, PUTs
 * the image data and reports the file as COMPLETED. The crash is stored as a log entry and sent as
 * a heartbeat with status=crash. It then still reaches the handler that was installed before the
 * SDK started.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J36 and J37: a screenshot is uploaded and reported; an uncaught exception is stored as a log
 * and sent as a crash heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotCrashTest {

    @Test
    public void screenshotUploadAndCrashReport() throws Exception {
        // The handler in place before the SDK's, as Android's own that ends the process.
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable failure) {
                passedOn.add(failure);
            }
        });
        ManagementServer server = ExampleHost.startServer();
        ExampleHost.start(server.url(), ExampleHost.CODE);
        Application app = RuntimeEnvironment.getApplication();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MokiManage.takeScreenShot(activity.getWindow(), app);
        ExampleHost.settle();
        assertTrue(ServerLog.last(server, "GET", "/apps/requestScreenshotUploadURLS").getString("query").contains(".png"));
        // The body check relies on the PNG signature, whose opening bytes include the ASCII
        // letters PNG.
        assertTrue(ServerLog.last(server, "PUT", "/upload/").getString("body").contains("PNG"));
        JSONObject report = new JSONObject(ServerLog.last(server, "POST", "/apps/reportAppScreenshotsStatus").getString("body"));
        assertEquals("COMPLETED", report.getJSONArray("files").getJSONObject(0).getString("status"));

        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        // join returns only once the thread has died, which is after the default handler has run
        // for its exception.
        crashing.join();
        ExampleHost.settle();
        LogDataAccess logs = new LogDataAccess(app);
        logs.open();
        // The first stored log must hold the exception message in its device status's crash field.
        assertTrue(logs.findAll().get(0).getDeviceStatus().getCrash().contains("boom"));
        logs.close();
        assertTrue(ServerLog.last(server, "GET", "/apps/heartbeat").getString("query").contains("status=crash"));
        // The crash also reaches the handler installed first, with its message intact.
        assertEquals("boom", passedOn.get(0).getMessage());
        server.stop();
    }
}
