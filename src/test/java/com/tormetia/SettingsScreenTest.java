/*
 * Drives the app-settings screens in a Robolectric activity against a ManagementServer, from the
 * group list through to the push. startWithSchema enrols the SDK and makes it answer every schema
 * and settings request from SCHEMA, so it must run before the Screen activity is built. The test
 * then opens each group with openGroup, edits controls found with Views, and walks the Pane
 * crumbs, the tabs and the list. Last, it calls save and reads the pushed values back from the
 * server's request log. Posted UI work runs only when the main looper is idled, so every lookup
 * after an action goes through shownList.
 */
package com.tormetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormetia.asm.MokiASM;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.asm.views.AppSettingsActivity;
import com.tormetia.asm.views.AppSettingsFragment;
import com.tormetia.asm.views.AppSettingsHolderActivity;
import com.tormetia.asm.views.BreadCrumbFragment;
import com.tormetia.asm.views.GroupListFragment;
import com.tormetia.asm.views.OnSettingClickedListener;
import com.tormetia.asm.views.SettingsTabCell;
import com.tormetia.asm.views.SettingsTableViewCell;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J25 in portrait: the groups, each control editing its value, a Pane with its crumb and back, a
 * TabPane, a List, and save() pushing the edits. The screen is of high density, where sizes in dp
 * and in pixels differ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class SettingsScreenTest {

    /**
     * Three groups: General holds one control of each simple type, More holds the Pane, TabPane
     * and List, and Hidden carries the HideInApp class and has no settings. The test expects the
     * group list to leave the hidden group out. Timeout's value and options are numbers while
     * Mode's are strings, so both kinds of option matching get exercised.
     */
    static final String SCHEMA = "{\"Version\":2,\"Groups\":["
            + "{\"Title\":\"General\",\"Settings\":["
            + "{\"Type\":\"Header\",\"Title\":\"Kiosk\"},"
            + "{\"Type\":\"TextField\",\"Title\":\"Name\",\"Key\":\"name\",\"Value\":\"lobby\"},"
            + "{\"Type\":\"TextField\",\"Title\":\"PIN\",\"Key\":\"pin\",\"Class\":[\"Password\"],\"Value\":\"\"},"
            + "{\"Type\":\"TextField\",\"Title\":\"Color\",\"Key\":\"color\",\"Class\":[\"Color\"],\"Value\":\"#000000\"},"
            + "{\"Type\":\"ToggleSwitch\",\"Title\":\"Sound\",\"Key\":\"sound\",\"Value\":false},"
            + "{\"Type\":\"ComboBox\",\"Title\":\"Mode\",\"Key\":\"mode\",\"Value\":\"day\",\"Options\":["
            + "{\"Title\":\"Day\",\"Value\":\"day\"},{\"Title\":\"Night\",\"Value\":\"night\"}]},"
            + "{\"Type\":\"ComboBox\",\"Title\":\"Timeout\",\"Key\":\"timeout\",\"Value\":30,\"Options\":["
            + "{\"Title\":\"15 s\",\"Value\":15},{\"Title\":\"30 s\",\"Value\":30},{\"Title\":\"60 s\",\"Value\":60}]}]},"
            + "{\"Title\":\"More\",\"Settings\":["
            + "{\"Type\":\"Pane\",\"Title\":\"Advanced\",\"Key\":\"advanced\",\"Settings\":["
            + "{\"Type\":\"TextField\",\"Title\":\"Proxy\",\"Key\":\"proxy\",\"Value\":\"\"}]},"
            + "{\"Type\":\"TabPane\",\"Title\":\"Network\",\"Key\":\"network\",\"SelectedTab\":\"Wi-Fi\",\"Tabs\":["
            + "{\"Title\":\"Wi-Fi\",\"Settings\":[{\"Type\":\"TextField\",\"Title\":\"SSID\",\"Key\":\"ssid\",\"Value\":\"\"}]},"
            + "{\"Title\":\"Cellular\",\"Settings\":[{\"Type\":\"TextField\",\"Title\":\"APN\",\"Key\":\"apn\",\"Value\":\"\"}]}]},"
            + "{\"Type\":\"List\",\"Title\":\"Hosts\",\"Key\":\"hosts\",\"ItemTemplate\":[{\"Type\":\"TextField\",\"Title\":\"Host\",\"Key\":\"host\"}],"
            + "\"Items\":[[{\"Type\":\"TextField\",\"Title\":\"Host\",\"Key\":\"host\",\"Value\":\"one\"}]]}]},"
            + "{\"Title\":\"Hidden\",\"Class\":[\"HideInApp\"],\"Settings\":[]}]}";

    /** The app's own settings screen, which saves. */
    public static class Screen extends AppSettingsActivity {
        /**
         * Makes the protected save() callable from the test, which then expects the push to reach
         * the server and the screen to be finishing.
         */
        public void saveNow() {
            save();
        }
    }

    /** Starts the SDK enrolled on the stand-in with the schema above. */
    static MokiManage startWithSchema(ManagementServer server) throws Exception {
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        // Both hooks ignore what the SDK passes in and answer from SCHEMA. Each call parses it
        // anew, so no caller can change what the next one receives. The checked JSON exception is
        // rethrown unchecked because these implementations declare none.
        manage.setSettingsSchemaModifier(new MokiManage.ISettingsSchemaModifier() {
            public JSONObject modifySchema(JSONObject schema) {
                try {
                    return new JSONObject(SCHEMA);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public JSONObject modifySettings(JSONObject settings) {
                try {
                    return SettingsBuilder.buildSettingsFromSchema(new JSONObject(SCHEMA));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ExampleHost.settle();
        return manage;
    }

    private static ListView shownList(android.app.Activity activity) {
        // Runs 500 ms of simulated main-thread time so that posted fragment and list work
        // finishes, then takes the first ListView in drawing order. Views.all skips views that are
        // not shown, so a list that is itself invisible, or sits under an invisible ancestor, is
        // never picked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return Views.all(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static AppSettingsHolderActivity openGroup(Screen screen, int position) {
        // The row to click is found by child index, which equals the adapter position only while
        // the group list is unscrolled.
        GroupListFragment groups = (GroupListFragment) screen.getFragmentManager().findFragmentByTag(AppSettingsActivity.GROUP_FRAGMENT);
        ListView list = (ListView) groups.getView();
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric records the started intent instead of launching it, so the holder activity
        // is built here from that intent and taken through its lifecycle.
        return Robolectric.buildActivity(AppSettingsHolderActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    @Test
    public void groupsControlsPaneTabsListAndSave() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        startWithSchema(server);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        GroupListFragment groups = (GroupListFragment) screen.getFragmentManager().findFragmentByTag(AppSettingsActivity.GROUP_FRAGMENT);
        // Hidden is absent because of its HideInApp class, and Unenroll comes after the schema's
        // groups.
        assertArrayEquals(new String[] {"General", "More", "Unenroll"}, groups.groupNames);

        AppSettingsHolderActivity general = openGroup(screen, 0);
        View rows = shownList(general);
        assertTrue(Views.texts(rows).toString(), Views.texts(rows).containsAll(java.util.Arrays.asList("Kiosk", "Name", "PIN", "Color", "Sound", "Mode", "Timeout")));
        // In drawing order the text fields are Name, PIN and Color. The Header row has none, so
        // indexes 0 to 2 map to those three.
        java.util.List<EditText> fields = Views.all(rows, EditText.class);
        fields.get(0).setText("hall");
        // Masking with the password variation checks only that its bits are set in the PIN field's
        // input type.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, fields.get(1).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.get(1).setText("1234");
        fields.get(2).setText("#12ZZ45");
        // Worked example: "#12ZZ45" loses both Z characters and becomes "#1245". That is also the
        // value the server later receives.
        assertEquals("the colour field keeps hex digits only", "#1245", fields.get(2).getText().toString());
        ToggleButton sound = Views.all(rows, ToggleButton.class).get(0);
        sound.performClick();
        assertTrue(sound.isChecked());
        // The first spinner is Mode, and position 1 is its Night option, which is pushed as
        // "night".
        Views.all(rows, Spinner.class).get(0).setSelection(1);
        // Timeout holds the number 30, which matches the option at position 1 whose value is also
        // 30. Number values are therefore matched against number options.
        assertEquals("the stored number's option shows", 1, Views.all(rows, Spinner.class).get(1).getSelectedItemPosition());
        assertNotEquals(0, general.getResources().getIdentifier("app_settings_holder_fragment", "id", general.getPackageName()));
        // Runs pending main-thread work before this holder is finished. The edits are checked only
        // later, in the pushed values.
        shownList(general);
        general.finish();

        AppSettingsHolderActivity more = openGroup(screen, 1);
        rows = shownList(more);
        ((View) Views.withText(rows, android.widget.TextView.class, "Advanced").getParent()).performClick();
        // Clicking the row's parent, the whole row cell, opens the Pane, and its list replaces the
        // group's. The crumb bar then lists the group and the pane in that order.
        View pane = shownList(more);
        assertEquals(java.util.Arrays.asList("More", "Advanced"), crumbs(more));
        Views.all(pane, EditText.class).get(0).setText("proxy.local");
        // backClicked pops the pane and its crumb. The proxy text typed above is still expected in
        // the pushed values.
        more.backClicked(null);
        assertEquals(java.util.Arrays.asList("More"), crumbs(more));
        rows = shownList(more);
        // The device Back key (on Android, Activity.onBackPressed pops the fragment back stack;
        // Robolectric's only finishes) closes the Pane and its crumb too.
        ((View) Views.withText(rows, android.widget.TextView.class, "Advanced").getParent()).performClick();
        shownList(more);
        more.getFragmentManager().popBackStackImmediate();
        assertEquals(java.util.Arrays.asList("More"), crumbs(more));
        // A crumb given before the bar is shown shows, and comes back with the bar's view.
        BreadCrumbFragment early = new BreadCrumbFragment();
        // The crumb is pushed before the fragment has a view, so it must be kept and drawn once
        // the view exists.
        early.pushCrumb("Early");
        more.getFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        assertEquals(java.util.Arrays.asList("Early"), Views.texts(early.getView()));
        // Detaching and then reattaching destroys and rebuilds the fragment's view, so the crumb
        // has to come from the fragment's own state and not from the old view.
        more.getFragmentManager().beginTransaction().detach(early).commitNow();
        more.getFragmentManager().beginTransaction().attach(early).commitNow();
        assertEquals(java.util.Arrays.asList("Early"), Views.texts(early.getView()));
        // Removed so that its text no longer appears among the views searched below.
        more.getFragmentManager().beginTransaction().remove(early).commitNow();
        rows = shownList(more);

        // The TabPane opens on its SelectedTab, Wi-Fi, so SSID shows first.
        SettingsTabCell tabs = Views.all(rows, SettingsTabCell.class).get(0);
        assertTrue(Views.texts(tabs).contains("SSID"));
        // Switching to Cellular swaps in that tab's settings. The pushed value for network is then
        // the selected tab's title.
        Views.withText(tabs, Button.class, "Cellular").performClick();
        assertTrue(Views.texts(tabs).contains("APN"));
        assertFalse(Views.texts(tabs).contains("SSID"));

        // Add New appends an item built from ItemTemplate, labelled Item 2 because one item
        // already exists. One Remove brings the count back to one, as the pushed hosts array
        // confirms.
        Views.withText(rows, Button.class, "Add New").performClick();
        assertTrue(Views.texts(rows).contains("Item 2"));
        Views.withText(rows, Button.class, "Remove").performClick();
        assertFalse(Views.texts(rows).contains("Item 2"));
        rows = shownList(more);
        // The Hosts title sits directly in the list's SettingsTableViewCell, and the first shown
        // LinearLayout under that cell holds the item rows.
        SettingsTableViewCell hosts = (SettingsTableViewCell) Views.withText(rows, TextView.class, "Hosts").getParent();
        LinearLayout items = Views.all(hosts, LinearLayout.class).get(0);
        // Checks that the last item row ends inside its layout and that the layout ends inside the
        // cell, so no row is cut off.
        assertTrue("the list's last row shows whole", items.getChildAt(items.getChildCount() - 1).getBottom() <= items.getHeight()
                && items.getBottom() <= hosts.getHeight());

        // A listener given to the list already shown takes its rows' clicks.
        AppSettingsFragment shown = null;
        // Takes the last AppSettingsFragment in the manager's list as the one on screen.
        for (Fragment fragment : more.getFragmentManager().getFragments()) {
            if (fragment instanceof AppSettingsFragment) {
                shown = (AppSettingsFragment) fragment;
            }
        }
        final List<String> clicked = new ArrayList<>();
        // The listener is set after the list already exists, and the click below must still reach
        // it.
        shown.setOnSettingClickedListener(new OnSettingClickedListener() {
            @Override
            public void settingClicked(String type, String title, JSONArray settings, JSONObject values, Activity context) {
                clicked.add(title);
            }
        });
        rows = shownList(more);
        ((View) Views.withText(rows, TextView.class, "Advanced").getParent()).performClick();
        // One click gives exactly one call, carrying the row's title.
        assertEquals(java.util.Arrays.asList("Advanced"), clicked);
        // A settings list not yet given its settings sits out a finished pull.
        more.getFragmentManager().beginTransaction().add(android.R.id.content, new AppSettingsFragment()).commitNow();
        // The new fragment has no settings yet. The test passes as long as delivering the
        // broadcast throws nothing, and the idle below is what delivers it.
        more.sendBroadcast(new Intent(MokiASM.NOTIFICATION_PULL_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        more.finish();

        // A group that cannot be read closes its screen.
        assertTrue(Robolectric.buildActivity(AppSettingsHolderActivity.class, new Intent(screen, AppSettingsHolderActivity.class)
                .putExtra("group", "General")).setup().get().isFinishing());

        // Pushes every edit made above in a single save.
        screen.saveNow();
        ExampleHost.settle();
        // The logged body is JSON whose settings field is itself JSON text, so it is parsed twice
        // before Values is read.
        JSONObject values = new JSONObject(new JSONObject(ServerLog.last(server, "POST", "/v2/apps/settings")
                .getString("body")).getString("settings")).getJSONObject("Values");
        assertEquals("hall", values.getString("name"));
        assertEquals("1234", values.getString("pin"));
        assertEquals("#1245", values.getString("color"));
        assertTrue(values.getBoolean("sound"));
        assertEquals("night", values.getString("mode"));
        // Timeout was never touched, so it keeps the number 30.
        assertEquals(30, values.getInt("timeout"));
        assertEquals("proxy.local", values.getString("proxy"));
        assertEquals("Cellular", values.getString("network"));
        assertEquals(1, values.getJSONArray("hosts").length());
        // save also finishes the screen.
        assertTrue(screen.isFinishing());
        server.stop();
    }

    /**
     * Finds the crumb bar by the breadcrumbs id resource and returns its texts in drawing order,
     * first crumb first.
     */
    private static java.util.List<String> crumbs(AppSettingsHolderActivity holder) {
        View crumbs = holder.getFragmentManager().findFragmentById(
                holder.getResources().getIdentifier("breadcrumbs", "id", holder.getPackageName())).getView();
        return Views.texts(crumbs);
    }
}
