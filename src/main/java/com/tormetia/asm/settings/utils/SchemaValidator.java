/*
 * Checks a settings schema held as org.json objects and throws MokiASMSchemaValidationException at
 * the first rule it breaks. validateSchema requires a Groups array and a Version, then walks each
 * group's Settings depth first through validateSettingsWithKeys. That walk checks each control's
 * Type, descends into Pane and TabPane children, and records keys. One keys array per
 * validateSchema call is shared by the whole walk, so a Key reused anywhere in the schema, even
 * across groups, is rejected. A JSONException from a read is rethrown wrapped in a
 * RuntimeException.
 */
package com.tormetia.asm.settings.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom schema validator.
 */

public class SchemaValidator {

    /**
     * Validate key.
     *
     * @param key  the key
     * @param keys the keys
     * @throws RuntimeException the runtime exception
     */
    private static void validateKey(String key, JSONArray keys) throws RuntimeException {
        // optString supplies an empty string for a missing Key, so a control without one is
        // neither checked nor recorded. The scan is linear over every key seen so far.
        if (key != null && key.length() > 0) {
            for (int i = 0; i < keys.length(); i++) {
                try {
                    if (keys.getString(i).equals(key))
                        throw new MokiASMSchemaValidationException("MokiManage found duplicate key %s", key);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // The key is recorded only after the scan, so it never matches itself.
            keys.put(key);
        }
    }

    /**
     * Validate type.
     *
     * @param type the type
     * @throws RuntimeException the runtime exception
     */
    private static void validateType(String type) throws RuntimeException {
        if (type == null)
            throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Type");

        else if (!(type instanceof String))
            throw new MokiASMSchemaValidationException("MokiManage found Type attribute with a non string value");
        else if (!(type.equals("TextField") || type.equals("ComboBox") || type.equals("ToggleSwitch") || type.equals("TabPane") || type.equals("Pane") || type.equals("List") || type.equals("Header"))) {
            // A missing Type arrives here as an empty string from optString and is reported as an
            // invalid Type.
            throw new MokiASMSchemaValidationException("MokiManage found invalid Type %s", type);
        }
    }

    /**
     * Validate settings with keys.
     *
     * @param settings the settings
     * @param keys     the keys
     * @throws RuntimeException the runtime exception
     */
    private static void validateSettingsWithKeys(JSONArray settings, JSONArray keys) throws RuntimeException {
        for (int j = 0; j < settings.length(); j++) {
            JSONObject control = settings.optJSONObject(j);
            String type = control.optString("Type");
            String key = control.optString("Key");
            validateType(type);
            // A Pane's own Key is never recorded; only the controls inside its Settings are.
            if (type.equals("Pane")) {
                JSONArray tpSettings = control.optJSONArray("Settings");
                validateSettingsIsAnArrayOnTypeWithKey(tpSettings, key, type);
                validateSettingsWithKeys(tpSettings, keys);
            } else {
                // A TabPane's tabs are walked before its own Key is recorded, so a key shared by a
                // tab control and its TabPane is reported when the TabPane's key is reached.
                if (type.equals("TabPane")) {
                    JSONArray tabs = control.optJSONArray("Tabs");
                    if (tabs == null) {
                        throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Tabs on A %s with key %s", type, key);
                    }
                    for (int i = 0; i < tabs.length(); i++) {
                        Object opt;
                        try {
                            opt = ((JSONObject) tabs.get(i)).opt("Settings");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // This check runs before the cast below, so a missing or non-array
                        // Settings gives a schema message instead of failing in the cast or the
                        // recursion.
                        validateSettingsIsAnArrayOnTypeWithKey(opt, key, type);
                        validateSettingsWithKeys((JSONArray) opt, keys);
                    }
                }
                // List, Header and the field types are leaves here: only their key is recorded,
                // and a List's items are not inspected.
                validateKey(key, keys);
            }

        }
    }

    /**
     * Validate settings is an array on type with key.
     *
     * @param settings the settings
     * @param key      the key
     * @param type     the type
     * @throws RuntimeException the runtime exception
     */
    private static void validateSettingsIsAnArrayOnTypeWithKey(Object settings, String key, String type) throws RuntimeException {
        // Callers cast to JSONArray right after this returns, and they rely on both checks.
        if (settings == null) {
            throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Settings on A %s with key %s", type, key);
        } else if (!(settings instanceof JSONArray)) {
            throw new MokiASMSchemaValidationException("MokiManage required attribute Settings on A %s with key %s is not a json array", type, key);
        }
    }

// *************************************
//  public methods
//  *************************************

    /**
     * Validate schema.
     *
     * @param schema the schema
     * @throws RuntimeException the runtime exception
     */
    public static void validateSchema(JSONObject schema) throws RuntimeException {
        Object groups = schema.opt("Groups");
        // -1 is the fallback for a missing or unreadable Version, so an explicit Version of -1 is
        // rejected too.
        int version = schema.optInt("Version", -1);

        // Groups is checked before Version, so a schema missing both reports Groups.
        if (groups == null) {
            throw new MokiASMSchemaValidationException("MokiManage is unable to find the required Schema attribute Groups");
        }
        if (!(groups instanceof JSONArray)) {
            throw new MokiASMSchemaValidationException("MokiManage required attribute Groups is not a json array");
        }
        if (version == -1) {
            throw new MokiASMSchemaValidationException("MokiManage: Schema attribute Version is either missing or not a number");
        }
        JSONArray keys = new JSONArray();
        // Example: a TextField with Key "a" in one group and a ToggleSwitch with Key "a" in a
        // later group each pass alone, but the second throws "MokiManage found duplicate key a"
        // because keys spans this loop.
        for (int i = 0; i < ((JSONArray) groups).length(); i++) {
            Object settings;
            try {
                // getJSONObject throws when an entry is not an object, and that surfaces as a
                // wrapped RuntimeException rather than a schema exception.
                settings = ((JSONArray) groups).getJSONObject(i).opt("Settings");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Groups have no key of their own; "(N/A)" and "Group" only fill the error message.
            validateSettingsIsAnArrayOnTypeWithKey(settings, "(N/A)", "Group");
            validateSettingsWithKeys((JSONArray) settings, keys);
        }
    }
}
