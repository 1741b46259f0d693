/*
 * Holds a TabPane's JSON and the shared values object, and redraws itself wholly through showTab.
 * It shows a row of equal-width tab buttons, then one SettingsTableViewCell per setting of the
 * selected tab, all given the same values and click listener. Its own height is set to the bar
 * plus the rows. A tab click writes that tab's Title into values under the TabPane's Key, redraws,
 * and passes the new height to the parent.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TabPane: a bar with a button per tab, over the selected tab's settings, which edit the same
 * values. The selected tab's title is the TabPane's value.
 */
public class SettingsTabCell extends LinearLayout {

	/**
	 * In dp; toDP turns it into pixels for the bar height.
	 */
	private static final int TAB_HEIGHT = 50;

	private Activity context;
	private JSONObject tabPane;
	private JSONObject values;
	private OnSettingClickedListener clicked;

	public SettingsTabCell(Activity context, JSONObject tabPane, JSONObject values, OnSettingClickedListener clicked,
			RelativeLayout.LayoutParams params) {
		super(context);
		this.context = context;
		this.tabPane = tabPane;
		this.values = values;
		this.clicked = clicked;
		setOrientation(VERTICAL);
		setLayoutParams(params);
		showTab(selectedTab());
	}

	/**
	 * The tab named by the value, else by SelectedTab, else the first.
	 */
	private int selectedTab() {
		// Example: Key mode, values {mode: B} and tabs A and B give 1. With no mode value the
		// SelectedTab title is tried, and a title matching no tab gives 0.
		String selected = values.optString(tabPane.optString("Key"), tabPane.optString("SelectedTab"));
		JSONArray tabs = tabPane.optJSONArray("Tabs");
		for (int i = 0; i < tabs.length(); i++) {
			if (tabs.optJSONObject(i).optString("Title").equals(selected)) {
				return i;
			}
		}
		return 0;
	}

	private int toDP(float dps) {
		// Adding 0.5 before the cast rounds to the nearest pixel; e.g. 50 dp at density 1.33 is
		// 66.5, plus 0.5 casts to 67.
		return (int) (dps * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private int color(String name) {
		return context.getResources().getColor(context.getResources().getIdentifier(name, "color", context.getPackageName()));
	}

	private void showTab(int selected) {
		// Everything is rebuilt from scratch, so a redraw never stacks a second bar or set of
		// rows.
		removeAllViews();
		JSONArray tabs = tabPane.optJSONArray("Tabs");
		LinearLayout bar = new LinearLayout(context);
		for (int i = 0; i < tabs.length(); i++) {
			// Copied into a final local so each click listener keeps its own tab index.
			final int tab = i;
			Button button = new Button(context);
			button.setText(tabs.optJSONObject(i).optString("Title"));
			button.setBackgroundColor(color(i == selected ? "dark_blue" : "light_gray"));
			button.setTextColor(i == selected ? Color.WHITE : Color.BLACK);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
				}
			});
			// Zero width with weight 1 splits the bar evenly among the tabs.
			bar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toDP(TAB_HEIGHT)));
		int height = toDP(TAB_HEIGHT);
		JSONArray settings = tabs.optJSONObject(selected).optJSONArray("Settings");
		for (int i = 0; i < settings.length(); i++) {
			SettingsTableViewCell cell = new SettingsTableViewCell(context, values, clicked,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			cell.setSetting(settings.optJSONObject(i));
			addView(cell);
			// Read after setSetting, so the sum counts each row's height as that call left it.
			height += cell.getLayoutParams().height;
		}
		// E.g. at density 2 the bar is 100 px, so with two 120 px rows the cell becomes 340 px.
		setHeight(this, height);
	}

	private static void setHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	private void selectTab(int tab) {
		try {
			// The stored value is the tab's Title, the same text selectedTab matches on a later
			// redraw. A JSONException is only logged, and the tab still switches.
			values.put(tabPane.optString("Key"), tabPane.optJSONArray("Tabs").optJSONObject(tab).optString("Title"));
		} catch (JSONException e) {
			android.util.Log.e("SettingsTabCell", e.getMessage(), e);
		}
		showTab(tab);
		// The row holding this cell takes its new height.
		if (getParent() instanceof View) {
			setHeight((View) getParent(), getLayoutParams().height);
		}
	}
}
