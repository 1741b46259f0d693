package com.tormetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * An example host: what an app and its device do to start the SDK. Android is Robolectric here.
 * It sets up the device (network, permissions, storage, battery), points the SDK at a management server
 * (the stand-in unless -Dbaseurl= names one), starts the SDK, registers the device with an invite
 * code and prints what came back.
 *
 * mvn -q test -Dtest=ExampleHost [-Dbaseurl=http://127.0.0.1:PORT -Dcode=CODE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static final String API_KEY = "example-api-key";
    public static final String TENANT_APP_ID = "example-app";
    public static final String CODE = "WELCOME";

    /** What the run saw: the registration broadcast's message, the synced settings, the heartbeat. */
    public static class Run {
        public MokiManage manage;
        public String registration;
        public String settings;
        public String heartbeat;
    }

    /** Starts the stand-in on a free port of this machine, with one invite code. */
    public static ManagementServer startServer() throws Exception {
        Map<String, String[]> codes = new HashMap<>();
        codes.put(CODE, new String[] {"acme", "1001"});
        return new ManagementServer(0, codes, "1.0");
    }

    /**
     * The device state a real device would have, and the SDK's server setting.
     */
    public static Application prepareHost(String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same connected Wi-Fi NetworkInfo is set both as the active network and as the
        // TYPE_WIFI entry, so a lookup either way sees a connection.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = lease.gateway = 0x0100007F; // 127.0.0.1, this machine
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        try {
            // Grants every permission the app's manifest requests, so permission checks in the SDK
            // pass. A failed package lookup is rethrown unchecked, because the host cannot go on
            // without it.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 4096).requestedPermissions);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED still
        // receives it. Level 80 of scale 100 reads as 80 percent, charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Writes the server address under "baseurl" in the preferences file named package name
        // plus "mokimanage", the same file and key that AppRegistration.getUrl reads. commit
        // writes synchronously, so the value is in place before the SDK starts.
        app.getSharedPreferences(app.getPackageName() + "mokimanage", Context.MODE_PRIVATE)
                .edit().putString("baseurl", baseUrl).commit();
        return app;
    }

    /**
     * Lets the SDK's background work finish as it would on a device: the background queue and
     * AsyncTasks run, services it starts are started, and the loopers deliver broadcasts.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Loops until three passes in a row find nothing to do, or until 60 seconds pass. One idle
        // pass is not enough, because work done in a pass, such as a looper delivering a broadcast
        // or a service starting, can queue more work for the next pass.
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = startServices(app);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // The background queue is checked first. If it is busy, the short-circuit skips the
            // AsyncTask pool, which does not matter because busy is already true.
            busy |= !idle(backgroundQueue()) || !idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
            quiet = busy ? 0 : quiet + 1;
            try {
                // The 25 ms pause gives executor threads time to pick up queued tasks between
                // checks.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and settle returns early, without waiting for
                // quiet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * An executor counts as idle only when no thread is running a task and nothing waits in its
     * queue.
     */
    private static boolean idle(ThreadPoolExecutor executor) {
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
    }

    private static ThreadPoolExecutor backgroundQueue() {
        try {
            // Reads the private executor field of the BackgroundThreadQueue singleton by
            // reflection, so settle can see whether SDK tasks are still running or queued. If that
            // field is renamed, the failure surfaces here as IllegalStateException.
            Field executor = BackgroundThreadQueue.class.getDeclaredField("executor");
            executor.setAccessible(true);
            return (ThreadPoolExecutor) executor.get(BackgroundThreadQueue.sharedInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each service the SDK asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private static boolean startServices(Application app) {
        boolean started = false;
        Intent intent;
        // Drains every service start the shadow recorded. An explicit component gives the class
        // name directly, and an implicit intent is resolved through the package manager. An intent
        // that resolves to nothing is skipped and does not count as started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (className == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    continue;
                }
                className = info.serviceInfo.name;
            }
            try {
                // Creates the service and delivers one start with flags 0 and start id 1. An
                // unknown class name aborts the run.
                Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        return started;
    }

    /** Starts the SDK against the server at baseUrl and registers the device with the code. */
    public static Run start(String baseUrl, String code) throws Exception {
        Application app = prepareHost(baseUrl);
        final Run run = new Run();
        run.manage = MokiManage.sharedInstance(API_KEY, TENANT_APP_ID, app, true, true, true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                run.registration = intent.getStringExtra(MokiManage.NOTIFICATION_COMPLETED_MESSAGE);
            }
        }, new IntentFilter(MokiManage.REGISTRATION_COMPLETED_NOTIFICATION));
        // Returns before the registration work is done, which is why settle follows before
        // anything is read.
        run.manage.registerDevice(code, "example device");
        settle();
        // Read only after settle, so the value reflects what the SDK stored during registration.
        run.settings = String.valueOf(run.manage.getSettings());
        try (InputStream requests = new URL(baseUrl + "/standin/requests").openStream()) {
            String received = new String(requests.readAllBytes(), "UTF-8");
            // The log is split into request chunks at each "},{" boundary rather than parsed as
            // JSON. A chunk counts when it names the GET /apps/heartbeat path, and the last such
            // chunk wins. Its "query" value is cut out by regex, so a chunk holding
            // "query":"a=1&b=2" gives a=1&b=2. With no heartbeat request, heartbeat stays null.
            for (String request : received.split("\\},\\{")) {
                if (request.contains("\"path\":\"/apps/heartbeat\"") && request.contains("\"method\":\"GET\"")) {
                    run.heartbeat = request.replaceAll(".*\"query\":\"([^\"]*)\".*", "$1");
                }
            }
        }
        return run;
    }

    @Test
    public void start() throws Exception {
        String baseUrl = System.getProperty("baseurl");
        ManagementServer server = null;
        if (baseUrl == null || baseUrl.isEmpty()) {
            server = startServer();
            baseUrl = server.url();
            System.out.println("management server stand-in on " + baseUrl);
        }
        Run run = start(baseUrl, System.getProperty("code", CODE));
        System.out.println("registration: " + run.registration);
        System.out.println("registered: " + run.manage.isRegistered() + ", tenant " + run.manage.getTenantHandle());
        System.out.println("settings: " + run.settings);
        System.out.println("heartbeat received by the server: " + run.heartbeat);
        if (server != null) {
            server.stop();
        }
    }
}
