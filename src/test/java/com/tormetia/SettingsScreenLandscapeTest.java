/*
 * Runs the settings screen in an 800 by 480 dp landscape configuration, where choosing a row in
 * the group list fills the details panel inside the same activity. The test picks the first group,
 * edits its first text field and then switches to the enrolment row. A holder activity started in
 * this orientation must finish at once. A final save confirms that the earlier edit reached the
 * server.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tormetia.asm.views.AppSettingsActivity;
import com.tormetia.asm.views.AppSettingsHolderActivity;
import com.tormetia.asm.views.GroupListFragment;
import com.tormetia.example.ExampleHost;
import com.tormetia.standin.ManagementServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J25 in landscape: a group opens in the holder panel beside the list, and so does enrolment; the
 * portrait holder closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsScreenLandscapeTest {

    @Test
    public void groupAndEnrolmentOpenBesideTheList() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        SettingsScreenTest.startWithSchema(server);
        SettingsScreenTest.Screen screen = Robolectric.buildActivity(SettingsScreenTest.Screen.class).setup().get();
        // The group list is found by its tag; its root view is the ListView whose rows are clicked
        // below.
        GroupListFragment groups = (GroupListFragment) screen.getFragmentManager().findFragmentByTag(AppSettingsActivity.GROUP_FRAGMENT);
        ListView list = (ListView) groups.getView();

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Runs main-looper work due within the next 500 ms, so the panel and breadcrumbs are
        // updated before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull("no activity is opened", shadowOf(screen).getNextStartedActivity());
        View panel = screen.findViewById(screen.getResources().getIdentifier("details", "id", screen.getPackageName()));
        assertTrue(Views.texts(panel).contains("Name"));
        Views.all(panel, EditText.class).get(0).setText("atrium");
        View crumbs = screen.findViewById(screen.getResources().getIdentifier("breadcrumbs", "id", screen.getPackageName()));
        assertEquals("General", Views.texts(crumbs).get(0));

        // Row 2 is the enrolment entry; the breadcrumbs' first text changes from General to
        // Enrollment Details.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Enrollment Details", Views.texts(crumbs).get(0));
        assertTrue(Views.texts(panel).contains("Enrolled"));

        // A holder opened in landscape (a turned device) closes at once.
        AppSettingsHolderActivity turned = Robolectric.buildActivity(AppSettingsHolderActivity.class,
                new Intent(screen, AppSettingsHolderActivity.class).putExtra("enrollment", true)).setup().get();
        assertTrue(turned.isFinishing());

        screen.saveNow();
        ExampleHost.settle();
        // The edit made before switching to enrolment must survive into the save; the posted
        // settings string is parsed again to reach Values.name.
        JSONObject values = new JSONObject(new JSONObject(ServerLog.last(server, "POST", "/v2/apps/settings")
                .getString("body")).getString("settings")).getJSONObject("Values");
        assertEquals("atrium", values.getString("name"));
        server.stop();
    }
}
