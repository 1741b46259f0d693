/*
 * A one-method callback that SettingsTabCell passes to each SettingsTableViewCell it creates, so
 * all rows of a tab report clicks to the same receiver.
 */
package com.tormetia.asm.views;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Told when a settings row is clicked: its type and title, the settings it holds (a Pane's) and
 * the values it edits.
 */
public interface OnSettingClickedListener {
	void settingClicked(String type, String title, JSONArray settings, JSONObject values, Activity context);
}
