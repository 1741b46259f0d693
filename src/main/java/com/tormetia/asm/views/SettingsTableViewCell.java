/*
 * Renders one setting row from a JSON control description and writes user edits back into the
 * shared settings JSONObject. setSetting reads the control's "Type" and builds the matching widget
 * on the right of a bold label: a text field, toggle, spinner, disclosure arrow or tab pane. For
 * "List" it builds an "Add New" button and a vertical list of nested cells, one per item and
 * template entry. Widget listeners call setValue, which stores the value under the control's
 * "Key". Adding or removing a list item edits the settings array, then clears control and calls
 * setSetting again to rebuild the row. Tapping the row hides the soft keyboard and reports the
 * setting to the OnSettingClickedListener.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTableViewCell extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Height of each "Item n" header row in dp; it goes through toDP wherever it is used.
	 */
	private final static int HEADER_HEIGHT = 30;
	/**
	 * Divider height in raw pixels: unlike the other sizes it is never passed through toDP, in
	 * getNewDivider or in the list height sums.
	 */
	private final static int DIVIDER_HEIGHT = 2;
	protected final static int DEFAULT_SETTING_HEIGHT = 71;
	
	/**
	 * Widget currently shown on the right; setEnabled mirrors the row's enabled state onto it and
	 * removeViews takes it out before a rebuild.
	 */
	protected View rightSideView;
	
	protected TextView label;
	
	/**
	 * Control description currently shown; setSetting skips rebuilding when handed the same
	 * control, so the add and remove paths set this to null to force a rebuild.
	 */
	protected JSONObject control;
	
	/**
	 * Object read for initial values and written by setValue; for nested list cells this is the
	 * item object inside the list's array, so their edits land in that item.
	 */
	protected JSONObject settings;
	
	protected String key;
	
	protected String type;
	
	protected Activity context;
	
	/**
	 * Set only while a "List" control is shown; buildListItems appends headers, cells and dividers
	 * to it.
	 */
	private LinearLayout listLayout;
	
	protected OnSettingClickedListener clicked;
	
	/**
	 * Display width in pixels, cut to 70% in landscape by addLabel; it caps both the label width
	 * and the right-side widgets.
	 */
	double width;
	
	/**
	 * Overrides any height in params with 71dp and forces full width, so params must be non-null.
	 * context is stored before addLabel because toDP reads it.
	 */
	public SettingsTableViewCell(Activity context, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
		super(context);
		this.context = context;
		this.clicked = clicked;
		this.settings = settings;
		params.height = toDP(DEFAULT_SETTING_HEIGHT);
		params.width = LayoutParams.MATCH_PARENT;
		setLayoutParams(params);
		this.setBackgroundColor(Color.WHITE);
		addLabel(context);
		this.setOnClickListener(this);
	}
	
	/**
	 * Example: on a 1080 px portrait display at density 3, toDP(240) is 720, the cap is 0.47 ×
	 * 1080 = 507.6, so the label is 507 px wide; in landscape at 1920 px, width becomes 1344 and
	 * the cap 631.
	 */
	private void addLabel(Activity context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		double labelWidth = toDP(240);
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			width *= .7;
		}
		
		if (labelWidth > width * .47) {
			labelWidth = width * .47;
		}
				
		label = new TextView(context);
		label.setTextSize(20);
		// buildViewForList places the list BELOW this id, so the label must keep it.
		label.setId(1);
		label.setTextColor(Color.BLACK);
		label.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams((int) labelWidth, toDP(DEFAULT_SETTING_HEIGHT));
		labelLayoutParams.addRule(ALIGN_PARENT_LEFT);
		labelLayoutParams.addRule(ALIGN_PARENT_TOP);
		label.setGravity(Gravity.CENTER_VERTICAL);
		labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
		label.setLayoutParams(labelLayoutParams);
		label.setSingleLine(false);
		addView(label);
	}
	
	public void setTitle(String title) {
		label.setText(title);
	}
	
	/**
	 * Rounds to the nearest pixel: 71 dp at density 2 gives 142.5, which the cast truncates to
	 * 142.
	 */
	int toDP(float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}
	
	/**
	 * With no settings object the result is false, and optBoolean also gives false for a missing
	 * key.
	 */
	boolean getBoolean(String key) {
		boolean value = false;
		if (settings != null) {
			value = settings.optBoolean(key);
		}
		return value;
	}
	
	/**
	 * With no settings object the result is an empty string, as optString also gives for a missing
	 * key.
	 */
	String getString(String key) {
		String value = "";
		if (settings != null) {
			value = settings.optString(key);
		}
		return value;
	}
	
	/**
	 * The control must carry an "Options" array of objects; each option's "Title" becomes one
	 * spinner entry in array order.
	 */
	String[] getTitles(JSONObject comboBox) {
		JSONArray options = comboBox.optJSONArray("Options");
		int length = options.length();
		String[] titles = new String[length];
		for (int i = 0; i < length; i++) {
			JSONObject option = options.optJSONObject(i);
			titles[i] = option.optString("Title");
		}
		return titles;
	}
	
	/**
	 * position indexes the same "Options" array that getTitles read, so a spinner position maps
	 * straight to that option's "Value", keeping its JSON type.
	 */
	Object getValue(JSONObject comboBox, int position) {
		JSONArray options = comboBox.optJSONArray("Options");
		JSONObject option = options.optJSONObject(position);
		return option.opt("Value");
	}
	
	/**
	 * Falls back to index 0 when no option matches. The first match wins. Both sides are compared
	 * as text, so a value stored as a string matches a numeric option.
	 */
	int getSelectedIndex(JSONObject comboBox, JSONObject settings, String key) {
		int selected = 0;
		JSONArray options = comboBox.optJSONArray("Options");
		int length = options.length();
		// Unlike getBoolean and getString, this reads settings without a null check, so the caller
		// must pass a settings object.
		Object value = settings.opt(key);
		for (int i = 0; i < length; i++) {
			JSONObject option = options.optJSONObject(i);
			Object optionValue = option.opt("Value");
			if (String.valueOf(optionValue).equals(String.valueOf(value))) {
				selected = i;
				break;
			}
		}
		return selected;
	}
	
	/**
	 * Any control handed over again is skipped; a different one resets the row height to 71dp
	 * first, because List and TabPane builds enlarge it, and removes the old widget and list while
	 * keeping the label.
	 */
	public void setSetting(JSONObject setting) {
		if (control == null || !control.equals(setting)) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = toDP(DEFAULT_SETTING_HEIGHT);
			setLayoutParams(params);
			removeViews();
			control = setting;
			setTitle(setting);
			type = setting.optString("Type");
			key = setting.optString("Key");
			// Re-enables the row in case the previous control was a Header; an unrecognised type
			// leaves only the label.
			this.setEnabled(true);
			if (type.equals("TextField")) {
				buildTextField(setting);
			} else if (type.equals("ToggleSwitch")) {
				buildToggleSwitch();
			} else if (type.equals("ComboBox")) {
				buildComboBox(setting);				
			} else if (type.equals("Header")) {
				this.setEnabled(false);
			} else if (type.equals("Pane")) {
				buildPane();
			} else if (type.equals("TabPane")) {
				buildTabPane(setting);
			} else if (type.equals("List")) { 
				buildViewForList(setting, this.settings);
			}
		}
	}
	
	/**
	 * The row takes the tab cell's height and switches to AbsListView layout params, so this row
	 * is expected to sit in a list view.
	 */
	private void buildTabPane(JSONObject setting) {
		SettingsTabCell tabCell = new SettingsTabCell(context, setting, this.settings, clicked, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		AbsListView.LayoutParams relativeLayoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, tabCell.getLayoutParams().height);
		this.setLayoutParams(relativeLayoutParams);
		RelativeLayout.LayoutParams tabCellLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tabCellLayoutParams.addRule(ALIGN_PARENT_LEFT);
		tabCellLayoutParams.addRule(ALIGN_PARENT_TOP);
		tabCell.setLayoutParams(tabCellLayoutParams);
		addView(tabCell);
	}
	
	/**
	 * The arrow drawable is looked up by name at runtime; rightSideView is set so setEnabled greys
	 * it along with the row.
	 */
	private void buildPane() {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(this.getAlignRightLayoutParams(toDP(50)));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int disclosureArrow = getResources().getIdentifier("disclosure_arrow", "drawable", context.getPackageName());
		imageView.setImageResource(disclosureArrow);
		addView(imageView);
		rightSideView = imageView;
	}
	
	private void buildComboBox(JSONObject setting) {
		String[] titles = getTitles(setting);
		Spinner spinner = new Spinner(context);
		spinner.setLayoutParams(getAlignRightLayoutParams(toDP(150)));
		int cellId = getResources().getIdentifier("group_list_cell", "layout", context.getPackageName());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, cellId, titles);
		spinner.setAdapter(adapter);
		// Selection is computed from the stored value, defaulting to the first option when nothing
		// matches.
		spinner.setSelection(getSelectedIndex(setting, this.settings, key));
		int layers = getResources().getIdentifier("spinner_layers", "drawable", context.getPackageName());
		spinner.setBackgroundResource(layers);
		addView(spinner);
		rightSideView = spinner;
		// The tag carries the setting key to SpinnerValueSelected, which reads it back with
		// getTag.
		spinner.setTag(key);
		spinner.setOnItemSelectedListener(SpinnerValueSelected);
		// With no options there is nothing to pick, so the spinner is disabled.
		if (titles.length == 0) {
			spinner.setEnabled(false);
		}
	}
	
	private void buildToggleSwitch() {
		ToggleButton toggleButton = new ToggleButton(context);
		RelativeLayout.LayoutParams parms = getAlignRightLayoutParams(toDP(150));
		parms.height = toDP(34);
		toggleButton.setLayoutParams(parms);
		// The checked state is set before the listener is attached below, so loading the stored
		// value does not write it back.
		toggleButton.setChecked(getBoolean(key));
		int layers = getResources().getIdentifier("toggle_layers", "drawable", context.getPackageName());
		toggleButton.setBackgroundResource(layers);
		// All text is cleared so only the background drawable shows the on and off state.
		toggleButton.setTextOff("");
		toggleButton.setTextOn("");
		toggleButton.setText("");
		toggleButton.setTextColor(Color.TRANSPARENT);
		addView(toggleButton);
		rightSideView = toggleButton;
		toggleButton.setTag(key);
		toggleButton.setOnCheckedChangeListener(ToggleButtonCheckChanged);
	}
	
	private void buildTextField(JSONObject setting) {
		EditText editText = new EditText(context);
		// Width is 300dp in landscape and 250dp in portrait, then capped at half the screen width
		// by getAlignRightLayoutParams.
		int boxWidth = 300;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			boxWidth = 250;
		}
		editText.setLayoutParams(getAlignRightLayoutParams(toDP(boxWidth)));
		addView(editText);
		rightSideView = editText;
		String value = getString(key);
		// Text is set before the watcher is attached, so loading the stored value does not trigger
		// setValue.
		editText.setText(value);
		editText.addTextChangedListener(new EditTextWatcher(key));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// "Class" may be a single string or an array of strings; array entries are applied in
		// order, so a later class's input type replaces an earlier one.
		Object classes = setting.opt("Class");
		if (classes != null) {
			if (classes instanceof JSONArray) {
				JSONArray classArray = (JSONArray) classes;
				for (int i = 0; i < classArray.length(); i++) {
					String klass = classArray.optString(i);
					handleEditTextClass(editText, klass);
				}
			} else {
				handleEditTextClass(editText, (String) classes);
			}
		}
		editText.setSingleLine();
	}
	
	/**
	 * "Password" masks input; "Color" restricts input to a hex colour of at most seven characters,
	 * fitting "#RRGGBB". Other class names change nothing.
	 */
	private void handleEditTextClass(EditText editText, String klass) {
		if (klass.equals("Password")) {
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (klass.equals("Color")) {
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			InputFilter hexColorInputFilter = new InputFilter() {
				
				char[] hexvalues = new char[] { '#', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
				
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					source = source.toString().toUpperCase();
					StringBuilder valid = new StringBuilder();
					for (int i = 0; i < source.length(); i++) {
						char character = source.charAt(i);
						boolean sourceIsValid = false;
						for (int j = 0; j < hexvalues.length; j++) {
							if (character == hexvalues[j]) {
								sourceIsValid = true;
								break;
							}
						}
						if (sourceIsValid) {
							valid.append(character);
						}
					}
					return valid.length() == source.length() ? null : valid;
				}
			};
				
			editText.setFilters(new InputFilter[] {hexColorInputFilter, new InputFilter.LengthFilter(7)});
		}
		// Mirrors the row's current enabled state onto the text field after its input type
		// changes.
		rightSideView.setEnabled(isEnabled());
	}
	
	/**
	 * Appends an empty object to the list's array, creating the array if the key is absent, and
	 * stores it back under the list's "Key".
	 */
	private void addItemToList(JSONObject list, JSONObject settings) {
		JSONArray items = settings.optJSONArray(list.optString("Key"));
		if (items == null) {
			items = new JSONArray();
		}
		try {
			items.put(new JSONObject());
			settings.put(list.optString("Key"), items);
		} catch (JSONException e) {
			Log.e("SettingsTableViewCell", e.getMessage(), e);
		}
		// removeAllViews drops the label too, so addLabel must recreate it before the rebuild.
		removeAllViews();
		addLabel(context);
		// clear control
		JSONObject setting = control;
		// Clearing control makes setSetting treat the same control as new and rebuild the list
		// with the extra item.
		control = null;
		setSetting(setting);
	}
	
	private void buildViewForList(final JSONObject list, final JSONObject settings) {
		// The button sits at the top right within the label's 71dp row, leaving the space below
		// for the item list.
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, toDP(DEFAULT_SETTING_HEIGHT));
		buttonLayoutParams.addRule(ALIGN_PARENT_TOP);
		buttonLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		buttonLayoutParams.leftMargin = toDP(25);
		
		Button addButton = new Button(context);
		addButton.setLayoutParams(buttonLayoutParams);
				
		addButton.setTextColor(Color.WHITE);
		addButton.setText("Add New");
		int enrollButtonId = context.getResources().getIdentifier("enroll_button_background", "drawable", context.getPackageName());
		addButton.setBackgroundResource(enrollButtonId);
		int padding = toDP(7);
		addButton.setPadding(padding, 0, padding, 0);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addItemToList(list, settings);
			}
		});
		
		addView(addButton);
		
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.addView(getNewDivider());

		JSONArray itemTemplate = list.optJSONArray("ItemTemplate");
		JSONArray items = settings.optJSONArray(list.optString("Key"));
		
		// The height starts at DIVIDER_HEIGHT for the divider added just above. Example at density
		// 2 with two items and a one-entry template: 2 + 62 + 144 + 62 + 142 = 412.
		int height = buildListItems(list.optString("Key"), itemTemplate, items, settings, DIVIDER_HEIGHT);
		
		ViewGroup.LayoutParams params = getLayoutParams();
		// Adds the label row's height, so the example's row becomes 412 + 142 = 554 px.
		params.height = height + toDP(DEFAULT_SETTING_HEIGHT);
		setLayoutParams(params);
		RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		listLayoutParams.addRule(RelativeLayout.BELOW, label.getId());
		listLayoutParams.addRule(ALIGN_LEFT);
		listLayout.setLayoutParams(listLayoutParams);
		listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(listLayout);
	}

	/**
	 * Returns the starting height plus every header, cell and divider added. Even-indexed items
	 * get the light blue background and odd ones white. An absent items array adds nothing.
	 */
	private int buildListItems(String settingsKey, JSONArray itemTemplate, JSONArray items, JSONObject settings, int height) {
		if (items != null) {
			Resources resources = context.getResources();
			int lightBlue = resources.getColor(resources.getIdentifier("light_blue", "color", context.getPackageName()));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				int color = Color.WHITE;
				if (i % 2 == 0) {
					color = lightBlue;
				}
				for (int j = 0; j < itemTemplate.length(); j++) {
					// The header with the item number and its Remove button is added once per
					// item, before the first template entry.
					if (j == 0) {
						//add header for cell
						listLayout.addView(getCellHeader(i, settings, settingsKey, items, color));
						listLayout.addView(getNewDivider());
						height += toDP(HEADER_HEIGHT) + DIVIDER_HEIGHT;						
					}
					JSONObject templateItem = itemTemplate.optJSONObject(j);
					// Each nested cell uses the item object as its settings, so its widgets read
					// and write that item's fields.
					SettingsTableViewCell cell = new SettingsTableViewCell(context, item, clicked, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					cell.setSetting(templateItem);
					cell.setBackgroundColor(color);
					// The very last cell gets no divider after it, and its height is counted
					// without one.
					if (i == items.length() - 1 && j == itemTemplate.length() - 1) {
						listLayout.addView(cell);
						height += cell.getLayoutParams().height;						
					} else {
						listLayout.addView(cell);
						listLayout.addView(getNewDivider());
						height += cell.getLayoutParams().height + DIVIDER_HEIGHT;						
					}
				}
			}
		}
		return height;
	}

	/**
	 * i and items are captured by the Remove button's listener, so pressing it removes exactly
	 * that index from that array.
	 */
	private View getCellHeader(final int i, final JSONObject settings, final String settingsKey, final JSONArray items, int backgroundColor) {
		RelativeLayout headerLayout = new RelativeLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toDP(HEADER_HEIGHT));
		headerLayout.setLayoutParams(params);
		headerLayout.setBackgroundColor(backgroundColor);
				
		TextView label = new TextView(context);
		label.setTextSize(20);
		label.setId(1);
		label.setTextColor(Color.BLACK);
		label.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, toDP(HEADER_HEIGHT));
		labelLayoutParams.addRule(ALIGN_PARENT_LEFT);
		labelLayoutParams.addRule(ALIGN_PARENT_TOP);
		label.setGravity(Gravity.CENTER_VERTICAL);
		labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
		label.setLayoutParams(labelLayoutParams);
		label.setSingleLine(false);
		label.setText("Item " + (i + 1));

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, toDP(HEADER_HEIGHT));
		buttonLayoutParams.addRule(ALIGN_PARENT_TOP);
		buttonLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		buttonLayoutParams.leftMargin = toDP(25);
		
		Button removeButton = new Button(context);
		removeButton.setLayoutParams(buttonLayoutParams);
				
		removeButton.setTextColor(Color.WHITE);
		removeButton.setText("Remove");
		int enrollButtonId = context.getResources().getIdentifier("enroll_button_background", "drawable", context.getPackageName());
		removeButton.setBackgroundResource(enrollButtonId);
		int padding = toDP(7);
		removeButton.setPadding(padding, 0, padding, 0);
		removeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeItemFromList(i, items, settings, settingsKey);
				
			}
		});

		headerLayout.addView(label);
		headerLayout.addView(removeButton);

		return headerLayout;
	}

	/**
	 * Builds a new array without index i and stores it under settingsKey; every entry must be a
	 * JSONObject for the cast to succeed. The row is then rebuilt exactly as in addItemToList.
	 */
	private void removeItemFromList(int i, JSONArray items, JSONObject settings, String settingsKey) {
		if (items != null) {
			try {
				JSONArray newItems = new JSONArray();
				if (items != null) { 
					int len = items.length();
					for (int j = 0; j < len; j++)  {
						JSONObject item = (JSONObject) items.get(j);
						Log.i("SettingsTableViewCell", "item at " + j);
					    if (j != i)
					    	newItems.put(item);
					}
				}
				settings.put(settingsKey, newItems);
			} catch (JSONException e) {
				Log.e("SettingsTableViewCell", e.getMessage(), e);
			}
			removeAllViews();
			addLabel(context);
			// clear control
			JSONObject setting = control;
			control = null;
			setSetting(setting);
		}
	}

	/**
	 * The drawable is looked up by name; the view's height is DIVIDER_HEIGHT in raw pixels.
	 */
	private ImageView getNewDivider() {
		int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
		ImageView underline = new ImageView(context);
		LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT);
		underline.setLayoutParams(underlineLayoutParams);
		underline.setImageResource(headerUnderLine);
		return underline;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (rightSideView != null) {
			rightSideView.setEnabled(enabled);
		}
	}
	
	/**
	 * Caps the requested width at half of width. Example: 250dp at density 3 is 750 px, which a
	 * 1080 px portrait display cuts to 540.
	 */
	private RelativeLayout.LayoutParams getAlignRightLayoutParams(int width) {
		if (width > this.width * .50) {
			width = (int) (this.width * .50);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, toDP(30), 0);
		return layoutParams;
	}
	
	/**
	 * Leaves the label in place; setSetting then only changes its text.
	 */
	private void removeViews() {
		if (rightSideView != null) {
			removeView(rightSideView);
			rightSideView = null;
		}
		if (listLayout != null) {
			removeView(listLayout);
			listLayout = null;
		}
	}
	
	private void setTitle(JSONObject setting) {
		String title = setting.optString("Title");
		setTitle(title);
	}

	@Override
	public void onClick(View v) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View focus = context.getCurrentFocus();
			if (focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
		if (clicked != null) {
			clicked.settingClicked(type, control.optString("Title"), control.optJSONArray("Settings"), settings, context);
		}
	}
	
	/**
	 * Writes the field's whole text as a string into settings after every edit, under the key
	 * captured at construction.
	 */
	protected class EditTextWatcher implements TextWatcher {

		public String key;
		
		public EditTextWatcher(String key) {
			this.key = key;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String value = s.toString();
			setValue(key, value);
		}
	}
	
	/**
	 * put replaces any earlier value for the key; if put throws, the error is logged and the edit
	 * is dropped.
	 */
	private void setValue(String key, Object value) {
		try {
			Log.i("SettingsTableViewCell", "settings value for key " + key);
			settings.put(key, value);
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Stores the toggle's state as a JSON boolean under the key held in the button's tag.
	 */
	protected final CompoundButton.OnCheckedChangeListener ToggleButtonCheckChanged = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setValue((String) buttonView.getTag(), isChecked);
		}
	};
	/**
	 * Stores the chosen option's "Value" rather than its title, looked up by position in the
	 * current control's "Options".
	 */
	protected final AdapterView.OnItemSelectedListener SpinnerValueSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Object value = getValue(control, position);
			setValue((String) parent.getTag(), value);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
}
