/*
 * Carries stored settings across a schema change by merging an older settings object into the
 * current one. copyDictionaryIntoNewDictionary copies an old value only where the current object
 * has the same key holding a value of the same class. It descends into Values and leaves Version
 * as it is in the current object. For an array value it finds the control with that key in the
 * schema, collects the keys of its ItemTemplate, and keeps only those keys in each list item.
 * currentSettings is changed in place and also returned.
 */
package com.tormetia.asm.settings.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionMigrator {

    /**
     * Depth-first search for the first control whose Key equals key. It descends into Pane
     * Settings, each stored row of a List's Items, and each tab's Settings, and returns null when
     * nothing matches.
     */
    private static Object findKeyInSettings(String key, JSONArray settings) {

        Object object = null;
        for (int i = 0; i < settings.length(); i++) {
            JSONObject control = settings.optJSONObject(i);

            String settingKey = control.optString("Key");
            if (settingKey != null) {
                String type = control.optString("Type");
                if (settingKey.equals(key)) {
                    object = control;
                } else if (type.equals("Pane")) {

                    JSONArray paneSettings = control.optJSONArray("Settings");
                    object = findKeyInSettings(key, paneSettings);

                } else if (type.equals("List")) {

                    JSONArray items = control.optJSONArray("Items");
                    for (int j = 0; items != null && j < items.length(); j++) {
                        JSONArray item = items.optJSONArray(j);
                        object = findKeyInSettings(key, item);
                        if (object != null)
                            break;
                    }
                } else if (type.equals("TabPane")) {

                    JSONArray tabs = control.optJSONArray("Tabs");
                    for (int j = 0; j < tabs.length(); j++) {
                        JSONArray tabSettings = tabs.optJSONObject(j).optJSONArray("Settings");
                        object = findKeyInSettings(key, tabSettings);
                        if (object != null)
                            break;
                    }
                }

                // A hit inside a child also stops the outer loop; otherwise a later container
                // sibling could overwrite object with null.
                if (object != null)
                    break;
            }
        }
        return object;
    }

    private static Object findSettingSchemaForKey(String key, JSONObject schema) {
        JSONArray groups = schema.optJSONArray("Groups");
        Object object = null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray settings = group.optJSONArray("Settings");
            object = findKeyInSettings(key, settings);
            if (object != null)
                break;
        }

        return object;
    }

    private static ArrayList<String> getKeysFromSettings(JSONArray settings) {

        ArrayList<String> keys = new ArrayList<>();

        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.optJSONObject(i);
            keys.addAll(getKeysFromSetting(setting));
        }
        return keys;
    }

    /**
     * Collects the control's own key, then every key below it; a List contributes the keys of its
     * ItemTemplate, not of its stored Items. optString gives an empty string for a missing Key, so
     * such a control adds "".
     */
    private static ArrayList<String> getKeysFromSetting(JSONObject setting) {
        ArrayList<String> keys = new ArrayList<>();

        String key = setting.optString("Key");
        if (key != null) {
            keys.add(key);

            String type = setting.optString("Type");

            if (type.equals("Pane")) {
                JSONArray paneSettings = setting.optJSONArray("Settings");
                keys.addAll(getKeysFromSettings(paneSettings));
            } else if (type.equals("List")) {
                JSONArray listSettings = setting.optJSONArray("ItemTemplate");
                keys.addAll(getKeysFromSettings(listSettings));
            } else if (type.equals("TabPane")) {
                JSONArray tabs = setting.optJSONArray("Tabs");
                for (int i = 0; i < tabs.length(); i++) {
                    JSONArray tabsSettings = tabs.optJSONObject(i).optJSONArray("Settings");
                    keys.addAll(getKeysFromSettings(tabsSettings));
                }
            }
        }

        return keys;
    }

    /**
     * A plain membership test, so duplicate entries in validKeys do no harm.
     */
    private static boolean isKeyValid(String key, ArrayList<String> validKeys) {
        boolean valid = false;
        for (String validKey : validKeys) {
            if (key.equals(validKey)) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * Copies only the entries whose key is in validKeys. An array is rebuilt element by element:
     * each element is filtered recursively with the same validKeys, and an element is dropped when
     * nothing in it survives. Any other value, nested objects included, is copied as it is.
     * Example: with validKeys [Host, Port], {Host:"a", Old:1} yields {Host:"a"}.
     */
    private static void copyValidValuesFromDictionaryIntoDictionaryWithValidKey(JSONObject oldSettings, JSONObject newSettings, ArrayList<String> validKeys) throws Exception {

        Iterator<String> iterator = oldSettings.keys();
        while (iterator.hasNext()) {
            String settingKey = iterator.next();
            //if the key is not in the valid keys array we have to delete it otherwise we will break
            // new settings
            if (isKeyValid(settingKey, validKeys)) {
                Object oldValue = oldSettings.opt(settingKey);
                //lets check if its an array
                if (oldValue instanceof JSONArray) {
                    JSONArray newArray = new JSONArray();
                    JSONArray oldArray = (JSONArray) oldValue;
                    for (int i = 0; i < oldArray.length(); i++) {
                        JSONObject newItem = new JSONObject();
                        JSONObject oldItem = oldArray.optJSONObject(i);
                        copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                        if (newItem.length() > 0) {
                            newArray.put(newItem);
                        }
                    }
                    newSettings.put(settingKey, newArray);
                } else {
                    newSettings.put(settingKey, oldValue);

                }
            }
        }
    }

    private static JSONObject copyDictionaryIntoNewDictionary(JSONObject oldSettings, JSONObject currentSettings, JSONObject defaultSettings) {

        try {
            Iterator<String> keys = oldSettings.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object oldObject = oldSettings.opt(key);
                Object newObject = currentSettings.opt(key);
                // Version is never copied, so the merged object keeps the current version.
                if (!key.equals("Version")) {
                    // The class check guards against a setting whose type changed. Example: old
                    // Values {Host:"a", Debug:"yes", Gone:1} against current {Host:"b",
                    // Debug:false} gives {Host:"a", Debug:false}. Debug is a String against a
                    // Boolean and Gone has no current counterpart, so neither is copied.
                    if (newObject != null && newObject.getClass().equals(oldObject.getClass())) {
                        if (oldObject instanceof JSONArray) {
                            // defaultSettings is read as a schema here, through its Groups. If no
                            // control carries this key, settingObject is null, the call on it
                            // throws, and the catch below ends the merge.
                            Object settingObject = findSettingSchemaForKey(key, defaultSettings);
                            JSONArray itemTemplate = ((JSONObject) settingObject).optJSONArray("ItemTemplate");
                            // Without an ItemTemplate, the current array is kept unchanged.
                            if (itemTemplate != null) {
                                JSONArray newArray = new JSONArray();
                                JSONArray oldArray = (JSONArray) oldObject;
                                ArrayList<String> validKeys = getKeysFromSettings(itemTemplate);
                                for (int i = 0; i < oldArray.length(); i++) {
                                    JSONObject newItem = new JSONObject();
                                    JSONObject oldItem = oldArray.optJSONObject(i);
                                    copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                                    if (newItem.length() > 0)
                                        newArray.put(newItem);
                                }

                                currentSettings.put(key, newArray);
                            }
                        } else if (key.equals("Values")) {
                            // The recursion writes straight into the current Values object, so its
                            // return value is not needed.
                            copyDictionaryIntoNewDictionary((JSONObject) oldObject, (JSONObject) newObject, defaultSettings);
                        } else {
                            currentSettings.put(key, oldObject);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. Entries handled before it stay merged, later
            // ones are skipped, and currentSettings is still returned.
            Log.e(VersionMigrator.class.getSimpleName(), e.getMessage(), e);
        }

        return currentSettings;
    }

    /**
     * The first two arguments are read as settings objects with Values and Version keys, like
     * those SettingsBuilder.buildSettingsFromSchema returns; the third is read as the schema.
     */
    public static JSONObject migrateOldSettingsIntoNewSettings(JSONObject oldSettings, JSONObject currentSettings, JSONObject defaultSettings) {

        return copyDictionaryIntoNewDictionary(oldSettings, currentSettings, defaultSettings);

    }
}
