/*
 * Exercises the network diagnostics screen and the network info panel hosted in
 * AppSettingsHolderActivity. Views and drawables are looked up by resource name, and a status
 * image's result is read as the drawable resource its background was created from. The test opens
 * the panel before any check exists, closes a diagnostics screen during its first check, and then
 * stores a check through manage. It verifies that the screen shows that check, runs an advanced
 * check on demand, and that the panel then shows the result.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tormetia.asm.views.AppSettingsHolderActivity;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.network.views.DiagnosticsViewsActivity;
import com.tormetia.standin.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J46 (with J43's advanced check) and J27: the diagnostics screen shows the last check and runs a
 * new one; the network info panel shows it and opens that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsScreenTest {

    /**
     * getIdentifier searches the activity's own package and returns 0 when no resource matches;
     * both view ids and drawable ids are resolved this way.
     */
    private static int id(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Returns the resource id the view's background was inflated from, so it can be compared with
     * the tick or close drawable id.
     */
    private static int shownResult(Activity activity, String image) {
        return shadowOf(activity.findViewById(id(activity, image, "id")).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheLastCheckAndRunsANewOne() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        Application app = ExampleHost.prepareHost(server.url());
        // The instance is created without enrolling, so no check is stored yet.
        MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID, app, true, true, true);
        // J27 before any check is stored: the panel opens without status images and leads on.
        Activity empty = Robolectric.buildActivity(AppSettingsHolderActivity.class,
                new Intent(app, AppSettingsHolderActivity.class).putExtra("networkinfo", true)).setup().get();
        // A null background means no status image was set on urlImage.
        assertNull(empty.findViewById(id(empty, "urlImage", "id")).getBackground());
        empty.findViewById(id(empty, "showDetailCheck", "id")).performClick();
        // getNextStartedActivity shows the click asked for the diagnostics screen without building
        // it.
        assertEquals(DiagnosticsViewsActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        // The panel's view made again replaces the old one.
        Fragment network = empty.getFragmentManager().findFragmentById(id(empty, "details", "id"));
        // Detaching then attaching recreates the fragment's view. A single child in details then
        // shows the new view replaced the old one rather than being added beside it.
        empty.getFragmentManager().beginTransaction().detach(network).commitNow();
        empty.getFragmentManager().beginTransaction().attach(network).commitNow();
        assertEquals(1, ((ViewGroup) empty.findViewById(id(empty, "details", "id"))).getChildCount());

        // The diagnostics screen closed while its first check runs takes its progress dialog along.
        Robolectric.buildActivity(DiagnosticsViewsActivity.class).setup().pause().stop().destroy();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        // Settling only after destroy means the pending check completes with its screen already
        // gone.
        ExampleHost.settle();

        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        // The check stored here is what the screen built next must show.
        manage.getNetworkCheck(null, false);
        ExampleHost.settle();
        // Counting POSTs now lets the button's request be found at index posts.
        int posts = ServerLog.requests(server, "POST", "/rest/v1/").size();

        Activity screen = Robolectric.buildActivity(DiagnosticsViewsActivity.class).setup().get();
        assertEquals(id(screen, "tick", "drawable"), shownResult(screen, "urlStatusImage"));
        assertEquals(id(screen, "tick", "drawable"), shownResult(screen, "dnsStatusImage"));
        assertEquals("the ports of the stand-in's host are closed", id(screen, "close", "drawable"),
                shownResult(screen, "portStatusImage"));
        LinearLayout urls = screen.findViewById(id(screen, "urlInfo", "id"));
        assertNotEquals(0, urls.getChildCount());

        // The button starts a new check whose request body type is advanced. The ping rows are
        // checked only after it has run.
        screen.findViewById(id(screen, "runCheckButton", "id")).performClick();
        ExampleHost.settle();
        assertEquals("advanced", new org.json.JSONObject(ServerLog.requests(server, "POST", "/rest/v1/")
                .get(posts).getString("body")).getString("type"));
        LinearLayout pings = screen.findViewById(id(screen, "pingInfo", "id"));
        assertEquals(View.VISIBLE, pings.getVisibility());
        assertEquals(id(screen, "tick", "drawable"), shownResult(screen, "pingStatusImage"));

        screen.findViewById(id(screen, "exitView", "id")).performClick();
        // Pressing exitView finishes the activity.
        assertEquals(true, screen.isFinishing());

        // J27: the network info panel shows the last check and opens this screen.
        Activity panel = Robolectric.buildActivity(AppSettingsHolderActivity.class,
                new Intent(screen, AppSettingsHolderActivity.class).putExtra("networkinfo", true)).setup().get();
        // The panel now opens after a check is stored, so urlImage shows tick, unlike the empty
        // panel at the start.
        assertEquals(id(panel, "tick", "drawable"), shownResult(panel, "urlImage"));
        panel.findViewById(id(panel, "showDetailCheck", "id")).performClick();
        assertEquals(DiagnosticsViewsActivity.class.getName(),
                shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
