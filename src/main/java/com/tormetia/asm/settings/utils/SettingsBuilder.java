package com.tormetia.asm.settings.utils;

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Settings builder.
 */
public class SettingsBuilder {

    private static final String TAG = "SettingsBuilder";

    /**
     * Fills the dictionary with the default values from the settings array passed in.
     *
     * @param values  the values
     * @param f_array the f array
     * @throws Exception the exception
     */
    private static void putvaluesfromArray(JSONObject values, JSONArray f_array) throws Exception {
        // Flattens controls into one values object keyed by Key. Pane and TabPane children write
        // into the same object as their parent, so a later control with the same key overwrites an
        // earlier one.
        for (int i = 0; i < f_array.length(); i++) {
            JSONObject control = f_array.getJSONObject(i);
            String type = control.optString("Type");
            String key = control.optString("Key");
            if (type.equals("Pane")) {
                JSONArray paneSettings = control.optJSONArray("Settings");
                putvaluesfromArray(values, paneSettings);
            } else if (type.equals("List")) {
                // Each List item is an array of controls and becomes its own values object. A
                // missing Items still stores an empty array under the key.
                JSONArray items = control.optJSONArray("Items");
                JSONArray items_dics = new JSONArray();
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONArray item = items.getJSONArray(j);
                        JSONObject item_dic = new JSONObject();
                        putvaluesfromArray(item_dic, item);
                        items_dics.put(item_dic);
                    }
                }
                values.putOpt(key, items_dics);
            } else if (type.equals("TabPane")) {
                // A TabPane's own value is its selected tab name, empty when SelectedTab is
                // absent. Each tab's controls are then added at the same level.
                values.putOpt(key, control.optString("SelectedTab"));
                JSONArray tabs = control.optJSONArray("Tabs");
                for (int j = 0; j < tabs.length(); j++) {
                    JSONArray tabSettings = tabs.getJSONObject(j).optJSONArray("Settings");
                    putvaluesfromArray(values, tabSettings);
                }
            } else {
                // Only ToggleSwitch stores a boolean, false when Value is absent. Every other type
                // stores Value as a string, empty when absent.
                if (type.equals("ToggleSwitch"))
                    values.putOpt(key, control.optBoolean("Value"));
                else values.putOpt(key, control.optString("Value"));
            }
        }
    }

    /**
     * Builds default settings from the schema.
     *
     * @param schema the schema
     * @return the json object
     * @throws Exception the exception
     */
    public static JSONObject buildSettingsFromSchema(JSONObject schema) throws Exception {
        // Result has the form {Values: {...}, Version: "..."}. Version is read as a string, so a
        // schema Version of 3 is stored as "3".
        JSONArray groups = schema.optJSONArray("Groups");
        JSONObject values = new JSONObject();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray settings = group.optJSONArray("Settings");
            putvaluesfromArray(values, settings);
        }
        JSONObject appSettings = new JSONObject();
        appSettings.put("Values", values);
        appSettings.put("Version", schema.optString("Version"));
        return appSettings;
    }


    /**
     * Remove hidden settings.
     *
     * @param setting the setting
     * @return the json object
     * @throws JSONException the json exception
     */
    public static JSONObject removeHiddenSettings(JSONObject setting) throws JSONException {

        // Returns the same object pruned in place, or null when the setting itself is hidden. A
        // Header returns before its Class is read, so it is never hidden here.
        String type = setting.optString("Type");
        if (type != null && type.equals("Header")) {
            return setting;
        }

        JSONArray keyArray = null;
        boolean isListType = false;
        // List children live under ItemTemplate and TabPane children under Tabs. The flag records
        // which key to write back.
        if (type.equals("List")) {
            keyArray = setting.optJSONArray("ItemTemplate");
            isListType = true;
        } else if (type.equals("TabPane")) {
            keyArray = setting.optJSONArray("Tabs");
        }
        if (keyArray != null) {
            JSONArray newKeyArray = new JSONArray();
            for (int i = 0; i < keyArray.length(); i++) {
                JSONObject arrayObject = keyArray.optJSONObject(i);
                //we have to go deeper !
                JSONArray settingsArray = arrayObject.optJSONArray("Settings");
                // An entry with a non-empty Settings array is always kept and only its children
                // are filtered; its own Class is not checked.
                if (settingsArray != null && settingsArray.length() != 0) {
                    JSONArray newSettingsArray = new JSONArray();
                    for (int j = 0; j < settingsArray.length(); j++) {
                        JSONObject settingArrayItem = removeHiddenSettings(settingsArray.optJSONObject(j));
                        if (settingArrayItem != null) {
                            newSettingsArray.put(settingArrayItem);
                        }
                    }
                    arrayObject.putOpt("Settings", newSettingsArray);
                    newKeyArray.put(arrayObject);

                } else {
                    // A hidden entry is dropped, not kept as a null slot.
                    JSONObject keptObject = removeHiddenSettings(arrayObject);
                    if (keptObject != null) {
                        newKeyArray.put(keptObject);
                    }
                }
            }
            if (isListType) {
                setting.put("ItemTemplate", newKeyArray);

            } else {
                setting.put("Tabs", newKeyArray);
            }
        }

        // Class is checked after the children are filtered, so a hidden container is dropped
        // whole. HideInApp and HideInBoth always hide; Debug hides unless isDebug is true.
        JSONArray classes = setting.optJSONArray("Class");
        if (classes != null) {
            for (int i = 0; i < classes.length(); i++) {
                String hide = classes.optString(i);
                if (hide.equals("HideInApp") || hide.equals("HideInBoth")) {
                    return null;
                } else if (hide.equals("Debug") && !isDebug()) {
                    return null;
                }
            }

        }

        return setting;
    }


    /**
     * Remove hidden settings from schema json object.
     *
     * @param setting the setting
     * @return the json object
     * @throws JSONException the json exception
     */
    public static JSONObject removeHiddenSettingsFromSchema(JSONObject setting) throws JSONException {

        // Rewrites the schema in place and returns the same object. A group is dropped when its
        // Class holds HideInApp, HideInBoth, or Debug outside debug. Each kept group has its
        // settings filtered.
        JSONArray groups = setting.optJSONArray("Groups");
        JSONArray filteredGroupsArray = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);

            JSONArray classes = group.optJSONArray("Class");
            boolean isAdministrativeGroup = false;
            if (classes != null && classes.length() > 0) {
                //classes for this group exist, check if they are set to hide in the app
                //if they are then exclude them from the view

                for (int j = 0; j < classes.length(); j++) {
                    String hide = classes.optString(j);
                    if (hide.equals("HideInApp") || hide.equals("HideInBoth")) {
                        isAdministrativeGroup = true;
                        break;
                    } else if (hide.equals("Debug") && !isDebug()) {
                        isAdministrativeGroup = true;
                        break;
                    }
                }
                // is this group an administrative group ?
                if (!isAdministrativeGroup) {
                    filteredGroupsArray = removeHiddenSettingsFromArray(filteredGroupsArray, group);
                }
            } else {
                //this group has no classes so lets just add it to the final array
                filteredGroupsArray = removeHiddenSettingsFromArray(filteredGroupsArray, group);
            }
        }
        setting.putOpt("Groups", filteredGroupsArray);
        return setting;
    }

    /**
     * Remove hidden settings from array json array.
     *
     * @param filteredGroupsArray the filtered groups array
     * @param group               the group
     * @return the json array
     * @throws JSONException the json exception
     */
    private static JSONArray removeHiddenSettingsFromArray(JSONArray filteredGroupsArray, JSONObject group) throws JSONException {
        // The group is added before its Settings is replaced. The array holds the same object, so
        // the replacement shows through it.
        filteredGroupsArray.put(group);
        //check individual settings in this group that is part of the application
        //if they have any types that are set to hidden then we remove them
        JSONArray settingsArray = group.optJSONArray("Settings");
        JSONArray newSettingsArray = new JSONArray();
        // Every kept group must have a Settings array.
        for (int j = 0; j < settingsArray.length(); j++) {
            JSONObject arrayItem = settingsArray.optJSONObject(j);
            // we have go as deep as the rabbit hole !
            arrayItem = removeHiddenSettings(arrayItem);
            if (arrayItem != null) {
                newSettingsArray.put(arrayItem);
            }
        }
        //now we replace the old settings that may contain some hidden values with the new sanitized one
        group.putOpt("Settings", newSettingsArray);
        return filteredGroupsArray;
    }

    /**
     * Is debug boolean.
     *
     * @return the boolean
     */
    private static boolean isDebug() {
        // Debug-class settings are shown only while the shared MokiASM instance uses staging.
        MokiASM mokiASM = MokiASM.sharedInstance();
        return mokiASM.useStaging();
    }

}
