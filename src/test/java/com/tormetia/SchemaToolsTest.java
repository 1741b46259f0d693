/*
 * Exercises the schema utilities directly, with no server involved. It covers validation of a
 * sample schema and of malformed ones, building default settings and stripping hidden parts, and
 * migrating stored values into a newer schema version. SCHEMA_V2 is shared by all three tests and
 * contains every structure they rely on. These are plain fields, a hidden field and a hidden
 * group, a Pane with nested settings, and a List with a template and items.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormetia.asm.settings.utils.MokiASMSchemaValidationException;
import com.tormetia.asm.settings.utils.SchemaValidator;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.asm.settings.utils.VersionMigrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J24: the schema tools the settings jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaToolsTest {

    /**
     * Group General holds one of each setting kind checked below; secret is marked HideInApp and
     * the group Hidden is marked HideInBoth.
     */
    static final String SCHEMA_V2 = "{\"Version\":2,\"Groups\":[{\"Title\":\"General\",\"Settings\":["
            + "{\"Type\":\"TextField\",\"Key\":\"name\",\"Value\":\"kiosk\"},"
            + "{\"Type\":\"ToggleSwitch\",\"Key\":\"sound\",\"Value\":true},"
            + "{\"Type\":\"TextField\",\"Key\":\"secret\",\"Value\":\"s\",\"Class\":[\"HideInApp\"]},"
            + "{\"Type\":\"Pane\",\"Key\":\"more\",\"Settings\":[{\"Type\":\"ComboBox\",\"Key\":\"mode\",\"Value\":\"a\"}]},"
            + "{\"Type\":\"List\",\"Key\":\"hosts\",\"ItemTemplate\":[{\"Type\":\"TextField\",\"Key\":\"host\"}],"
            + "\"Items\":[[{\"Type\":\"TextField\",\"Key\":\"host\",\"Value\":\"one\"}]]}]},"
            + "{\"Title\":\"Hidden\",\"Class\":[\"HideInBoth\"],\"Settings\":[]}]}";

    @Test
    public void validSchemaPassesAndBadOnesAreRejected() throws Exception {
        SchemaValidator.validateSchema(new JSONObject(SCHEMA_V2));

        // Each text differs visibly from a valid schema: no Groups, Groups as an object, no
        // Version, a Slider setting, the key "a" used in two groups, and a Pane without Settings.
        String[] bad = {
                "{\"Version\":1}",
                "{\"Version\":1,\"Groups\":{}}",
                "{\"Groups\":[]}",
                "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"Slider\",\"Key\":\"a\"}]}]}",
                "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"TextField\",\"Key\":\"a\"}]},"
                        + "{\"Settings\":[{\"Type\":\"ToggleSwitch\",\"Key\":\"a\"}]}]}",
                "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"Pane\",\"Key\":\"p\"}]}]}",
        };
        for (String schema : bad) {
            try {
                SchemaValidator.validateSchema(new JSONObject(schema));
                // fail throws an AssertionError, which the narrow catch below does not take, so an
                // accepted schema still fails the test.
                fail("accepted " + schema);
            } catch (MokiASMSchemaValidationException expected) {
            }
        }
    }

    @Test
    public void defaultsAreBuiltAndHiddenSettingsRemoved() throws Exception {
        JSONObject settings = SettingsBuilder.buildSettingsFromSchema(new JSONObject(SCHEMA_V2));
        JSONObject values = settings.getJSONObject("Values");
        // The schema's integer Version 2 comes back in the settings as the string "2".
        assertEquals("2", settings.getString("Version"));
        assertEquals("kiosk", values.getString("name"));
        assertTrue(values.getBoolean("sound"));
        // The Pane's nested ComboBox value lands directly in Values rather than under the Pane's
        // key, and the List's Items become an array of key-to-value objects.
        assertEquals("a", values.getString("mode"));
        assertEquals("one", values.getJSONArray("hosts").getJSONObject(0).getString("host"));

        JSONObject visible = SettingsBuilder.removeHiddenSettingsFromSchema(new JSONObject(SCHEMA_V2));
        // The HideInBoth group is dropped entirely, and the HideInApp setting secret is removed
        // from the group that stays.
        assertEquals(1, visible.getJSONArray("Groups").length());
        assertFalse(visible.toString().contains("secret"));
        JSONObject tabs = SettingsBuilder.removeHiddenSettings(new JSONObject("{\"Type\":\"TabPane\",\"Key\":\"t\",\"Tabs\":["
                + "{\"Title\":\"Shown\",\"Settings\":[{\"Type\":\"TextField\",\"Key\":\"x\"}]},"
                + "{\"Title\":\"Debug\",\"Class\":[\"HideInApp\"],\"Settings\":[]}]}"));
        assertEquals("a hidden tab is dropped, not left as a gap", 1, tabs.getJSONArray("Tabs").length());
    }

    @Test
    public void valuesCarryIntoANewVersion() throws Exception {
        JSONObject schema = new JSONObject(SCHEMA_V2);
        // The old copy has sound as the string "yes", a key gone the schema lacks, and a host item
        // with a port field the ItemTemplate does not define.
        JSONObject old = new JSONObject("{\"Version\":\"1\",\"Values\":{\"name\":\"lobby\",\"sound\":\"yes\","
                + "\"gone\":\"x\",\"hosts\":[{\"host\":\"two\",\"port\":\"80\"}]}}");
        JSONObject migrated = VersionMigrator.migrateOldSettingsIntoNewSettings(old,
                SettingsBuilder.buildSettingsFromSchema(schema), schema);
        JSONObject values = migrated.getJSONObject("Values");
        assertEquals("2", migrated.getString("Version"));
        assertEquals("lobby", values.getString("name"));
        // getBoolean accepts only a boolean or the text "true"/"false", so passing shows "yes" was
        // not kept as is; the value is true, matching the schema default.
        assertTrue(values.getBoolean("sound"));
        assertFalse(values.has("gone"));
        // The item keeps host "two" from the old copy and loses port, so its text has exactly one
        // key.
        assertEquals("{\"host\":\"two\"}", values.getJSONArray("hosts").getJSONObject(0).toString());

        // A List without Items is passed over: the List and the keys after it still carry over.
        JSONObject sparse = new JSONObject("{\"Version\":2,\"Groups\":[{\"Settings\":["
                + "{\"Type\":\"List\",\"Key\":\"empty\",\"ItemTemplate\":[{\"Type\":\"TextField\",\"Key\":\"e\"}]},"
                + "{\"Type\":\"List\",\"Key\":\"hosts\",\"ItemTemplate\":[{\"Type\":\"TextField\",\"Key\":\"host\"}]},"
                + "{\"Type\":\"TextField\",\"Key\":\"name\",\"Value\":\"kiosk\"}]}]}");
        // Here the old copy has no Version at all, and neither List in the schema has Items.
        values = VersionMigrator.migrateOldSettingsIntoNewSettings(
                new JSONObject("{\"Values\":{\"hosts\":[{\"host\":\"two\"}],\"name\":\"lobby\"}}"),
                SettingsBuilder.buildSettingsFromSchema(sparse), sparse).getJSONObject("Values");
        assertEquals("two", values.getJSONArray("hosts").getJSONObject(0).getString("host"));
        assertEquals("lobby", values.getString("name"));
    }
}
