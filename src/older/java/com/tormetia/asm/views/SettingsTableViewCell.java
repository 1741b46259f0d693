/*
 * Shows one settings row driven by a JSON description: a label on the left and, depending on the
 * entry's Type, a control on the right. setSetting reads the entry's Type and Key, removes the
 * previously built control and builds a text field, toggle, spinner, disclosure arrow, tab pane or
 * nested list. Controls take their initial value from the settings JSONObject given to the
 * constructor, and their listeners write edits back into that same object through setValue. Clicks
 * on the row go to the OnSettingClickedListener. List entries build one child cell for each pair
 * of item and template entry, and each child is bound to that item's own object.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

class SettingsTableViewCell extends RelativeLayout implements View.OnClickListener
{
  /**
   * Row height in dp, converted to pixels with toDP wherever it is used.
   */
  protected static final int DEFAULT_SETTING_HEIGHT = 64;
  /**
   * Display width in pixels, multiplied by 0.7 in landscape; it caps label width at 47% and
   * right-side control width at 50%.
   */
  double width;

  protected Activity context;
  protected TextView label;
  protected View rightSideView;
  protected OnSettingClickedListener clicked;
  protected JSONObject setting;
  protected JSONObject settings;
  protected String type, key;
  /**
   * Holds the nested cells of a List entry; it stays null for every other type, and removeViews
   * clears it.
   */
  private LinearLayout listLayout;

  public SettingsTableViewCell(Activity activity, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) 
  {
    super(activity);
    this.context = activity;
    this.clicked = clicked;
    this.settings = settings;
    // The caller's params object is modified and reused; height becomes 64dp in pixels.
    params.height = this.toDP(DEFAULT_SETTING_HEIGHT);
    params.width = ViewGroup.LayoutParams.FILL_PARENT;
    this.setLayoutParams(params);

    Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    width = display.getWidth();
    
    // Example: at density 2.0, 240dp is 480 px; on a 720 px portrait display the cap is
    // 720*0.47=338.4, so the label is 338 px wide.
    double labelWidth = toDP(240);
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      width *= 0.7;
    if (labelWidth > width * 0.47)
      labelWidth = width * 0.47;
    
    this.label = new TextView(activity);
    label.setTextSize(20);
    // buildViewForList places the list BELOW this id, so the label and the list must keep distinct
    // ids.
    label.setId(1);
    label.setTextColor(Color.parseColor("#999999"));
    RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams((int)labelWidth, toDP(DEFAULT_SETTING_HEIGHT));
    labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    label.setGravity(Gravity.CENTER_VERTICAL);
    labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
    label.setLayoutParams(labelLayoutParams);  
    label.setSingleLine(false);
    this.addView(label);
    this.setOnClickListener(this);
  }

  public void setTitle(String title)
  {
    this.label.setText(title);
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 64dp at density 1.5 gives 96.5,
   * which becomes 96.
   */
  int toDP(float dps)
  {
    final float scale = this.context.getResources().getDisplayMetrics().density;
    return (int) (dps * scale + 0.5f);
  }

  /**
   * Missing keys read as false here and as an empty string in getString.
   */
  boolean getBoolean(String key)
  {
    return settings.optBoolean(key);
  }
  
  String getString(String key)
  {
    return settings.optString(key);
  }
  
  /**
   * Titles keep the order of Options, so spinner positions map back to the same entries in
   * getValue.
   */
  String[] getTitles(JSONObject comboBox)
  {
    JSONArray options = comboBox.optJSONArray("Options");
    int length = options.length();
    String[] titles = new String[length];
    for (int i = 0; i < length; i++) {
      JSONObject option = options.optJSONObject(i);
      titles[i] = option.optString("Title");
    }
    return titles;
  }
  
  Object getValue(JSONObject comboBox, int position)
  {
    JSONArray options = comboBox.optJSONArray("Options");
    JSONObject option = options.optJSONObject(position);
    return option.opt("Value");
  }
  
  /**
   * Returns the first option whose Value equals the stored value; when none match or the key is
   * absent, it falls back to 0. Example: Values "a","b","c" with stored "b" give 1.
   */
  int getSelectedIndex(JSONObject comboBox, JSONObject settings, String key)
  {
    int selected = 0;
    JSONArray options = comboBox.optJSONArray("Options");
    int length = options.length();
    Object value = settings.opt(key);
    for (int i = 0; i < length; i++) {
      JSONObject option = options.optJSONObject(i);
      Object optionValue = option.opt("Value");
      if (optionValue.equals(value)) {
        selected = i;
        break;
      }
    }
    return selected;
  }
  
  public void setSetting(JSONObject setting)
  {
    // Passing the same setting again skips the rebuild, so the controls already built stay in
    // place.
    if (this.setting == null || !this.setting.equals(setting)) {
      this.removeViews();
      this.setting = setting;
      this.setTitle(setting);
      this.type = setting.optString("Type");
      this.key = setting.optString("Key");
      // The row is re-enabled first because a Header or a list child may have disabled it earlier;
      // a Type that is not listed leaves only the label.
      this.setEnabled(true);
      if (this.type.equals("TextField"))
        this.buildTextField(setting);
      else if (this.type.equals("ToggleSwitch"))
        this.buildToggleSwitch();
      else if (this.type.equals("ComboBox"))
        this.buildComboBox(setting);
      else if (this.type.equals("Header"))
        this.setEnabled(false);
      else if (this.type.equals("Pane"))
        this.buildPane();
      else if (this.type.equals("TabPane"))
        this.buildTabPane(setting);
      else if (this.type.equals("List"))
        this.buildViewForList(setting, settings);
    }
  }

  private void buildTabPane(JSONObject setting)
  {
    // The tab cell decides its own height, and the row copies it into new AbsListView params,
    // replacing the caller's params.
    SettingsTabCell tabCell = new SettingsTabCell(context, setting, settings, clicked, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    AbsListView.LayoutParams relativeLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, tabCell.getLayoutParams().height);
    this.setLayoutParams(relativeLayoutParams);
    RelativeLayout.LayoutParams tabCellLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    tabCellLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    tabCellLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    tabCell.setLayoutParams(tabCellLayoutParams);
    addView(tabCell);
  }
  
  private void buildPane()
  {
    ImageView imageView = new ImageView(context);
    imageView.setLayoutParams(getAlignRightLayoutParams(toDP(50)));
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // The drawable is looked up by name at runtime instead of through a generated resource
    // constant.
    int disclosureArrow = getResources().getIdentifier("disclosure_arrow", "drawable", context.getPackageName());
    imageView.setImageResource(disclosureArrow);
    this.addView(imageView);
    rightSideView = imageView;
  }

  private void buildComboBox(JSONObject setting)
  {
    String[] titles = this.getTitles(setting);
    Spinner spinner = new Spinner(context);
    spinner.setLayoutParams(this.getAlignRightLayoutParams(toDP(200)));
    int cellId = getResources().getIdentifier("group_list_cell", "layout", context.getPackageName());
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, cellId, titles);
    spinner.setAdapter(adapter);

    // The selection is set before the listener is attached, so this call does not go through
    // SpinnerValueSelected.
    spinner.setSelection(this.getSelectedIndex(setting, this.settings, this.key));
    this.addView(spinner);
    rightSideView = spinner;
    // The tag carries the key, so the shared listener knows which setting to write.
    spinner.setTag(key);
    spinner.setOnItemSelectedListener(SpinnerValueSelected);
    
    // An empty Options array leaves nothing to choose, so the spinner is disabled.
    if (titles.length == 0)
      spinner.setEnabled(false);
  }

  private void buildToggleSwitch()
  {
    ToggleButton toggleButton = new ToggleButton(context);
    toggleButton.setLayoutParams(this.getAlignRightLayoutParams(toDP(200)));
    // A missing key starts the toggle unchecked.
    toggleButton.setChecked(this.getBoolean(key));
    toggleButton.setTextOff("OFF");
    toggleButton.setTextOn("ON");
    this.addView(toggleButton);
    rightSideView = toggleButton;
    toggleButton.setTag(key);
    toggleButton.setOnCheckedChangeListener(ToggleButtonCheckChanged);
  }
  
  private void buildTextField(JSONObject setting)
  {
    EditText editText = new EditText(context);
    // The requested width is 250dp in portrait and 300dp otherwise, still capped by
    // getAlignRightLayoutParams.
    int boxWidth = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)?250:300;
    editText.setLayoutParams(getAlignRightLayoutParams(toDP(boxWidth)));
    editText.setSingleLine();
    this.addView(editText);
    rightSideView = editText;
    String value = this.getString(key);
    editText.setText(value);
    // The watcher is attached after setText, so the initial value is not written back; every later
    // edit is stored as a string.
    editText.addTextChangedListener(new EditTextWatcher(key));
    // The visible-password variation shows plain text with suggestions off; a "Password" class
    // replaces this input type.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    // Class is read as a single string or an array of strings; entries apply in order, so a later
    // one can override an earlier input type.
    Object classes = setting.opt("Class");
    if (classes != null) {
      if (classes instanceof JSONArray) {
        JSONArray classArray = (JSONArray)classes;
        for (int i = 0; i < classArray.length(); i++) {
          String klass = classArray.optString(i);
          this.handleEditTextClass(editText, klass);
        }
      }
      else 
        this.handleEditTextClass(editText, (String)classes);
    }
  }
  
  private void handleEditTextClass(EditText editText, String klass)
  {
    if (klass.equals("Password"))
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    else if (klass.equals("Color")) {
      // Accepts only hex digits for "Color" fields, and the LengthFilter below limits the field to
      // six characters.
      InputFilter myFilter = new InputFilter() {
        char[] hexvalues = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // Trace: typing 'f' is uppercased to "F", found in the table and inserted; 'g' becomes
          // "G", is not found and returns "" so it is dropped; pasting "ab12" keeps only "A".
          source = source.toString().toUpperCase();
          source = source.subSequence(start, end);
          if (source.length() >= 1) {
            source = source.subSequence(0, 1);
            char character = source.charAt(0);
            boolean good = false;
            for (int j = 0; j < hexvalues.length; j++) {
              if (character == hexvalues[j]) { good = true; break; }
            }
            if (!good)
              return "";
            return source;
          }
          // An empty span, as with a deletion, passes through unchanged.
          return source;
        }
      };
      editText.setFilters(new InputFilter[] { myFilter, new InputFilter.LengthFilter(6) });
    }
    // Keeps the new control's enabled state in line with the row's.
    rightSideView.setEnabled(this.isEnabled());
  }

  private void buildViewForList(JSONObject list, JSONObject settings)
  {
    listLayout = new LinearLayout(context);
    listLayout.setOrientation(LinearLayout.VERTICAL);
    listLayout.addView(getNewDivider());

    // ItemTemplate lists the entries drawn for each item; the items are the array stored under the
    // list's Key in settings.
    JSONArray itemTemplate = list.optJSONArray("ItemTemplate");
    JSONArray items = settings.optJSONArray(list.optString("Key"));

    // Counting starts at 2 px for the leading divider added above.
    int height = this.buildListItems(itemTemplate, items, 2);
    
    ViewGroup.LayoutParams params = this.getLayoutParams();
    // The row grows to the list height plus one default row for the label.
    params.height = height + toDP(DEFAULT_SETTING_HEIGHT);
    this.setLayoutParams(params);

    RelativeLayout.LayoutParams settingsLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
    settingsLayoutLayoutParams.addRule(RelativeLayout.BELOW, label.getId());
    settingsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
    listLayout.setLayoutParams(settingsLayoutLayoutParams);  
    this.addView(listLayout);
  }
  
  private int buildListItems(JSONArray itemTemplate, JSONArray items, int height)
  {
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      for (int j = 0; j < itemTemplate.length(); j++) {
        JSONObject templateItem = itemTemplate.optJSONObject(j);
        // Each child gets its item as its settings, so any value written from a child goes into
        // that item inside the array.
        SettingsTableViewCell cell = new SettingsTableViewCell(context, item, clicked, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        cell.setSetting(templateItem);
        if (i % 2 == 0)
          cell.setBackgroundColor(Color.WHITE);
        // Disabling a child disables its control too, through the setEnabled override.
        cell.setEnabled(false);
        listLayout.addView(cell);
        // NO DIVIDER if it's the last item
        if (i == items.length() - 1 && j == itemTemplate.length() - 1)
          height += cell.getLayoutParams().height;
        else {
          listLayout.addView(this.getNewDivider());
          height += cell.getLayoutParams().height + 2;
        }
      }
    }
    return height;
  }
  
  private ImageView getNewDivider()
  {
    int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
    ImageView underline = new ImageView(context);
    // The divider is 2 px tall, matching the 2 added per divider in buildListItems.
    LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
    underline.setLayoutParams(underlineLayoutParams);
    underline.setImageResource(headerUnderLine);
    return underline;
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    // Passes the enabled state on to the right-side control so that it follows the row.
    super.setEnabled(enabled);
    if (rightSideView != null)
      rightSideView.setEnabled(enabled);
  }
  
  private RelativeLayout.LayoutParams getAlignRightLayoutParams(int width)
  {
    // Example: with width 720, a 300dp request at density 2 (600 px) is cut to 360 px.
    if (width > this.width * 0.5)
      width = (int) (this.width * 0.5);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    // The 30dp right margin mirrors the label's left margin.
    layoutParams.setMargins(0, 0, toDP(30), 0);
    return layoutParams;
  }

  /**
   * Only the right-side control and the list are removed; the label stays and is retitled by
   * setSetting.
   */
  private void removeViews()
  {
    if (rightSideView != null) {
      removeView(rightSideView);
      rightSideView = null;
    }
    if (listLayout != null) {
      removeView(listLayout);
      listLayout = null;
    }
  }
  
  private void setTitle(JSONObject setting)
  {
    String title = setting.optString("Title");
    this.setTitle(title);
  }
  
  @Override
  public void onClick(View v)
  {
    // The child array is the entry's "Settings" value, which is null when absent.
    if (this.clicked != null)
      this.clicked.settingClicked(this.type, this.setting.optString("Title"), this.setting.optJSONArray("Settings"), this.settings, this.context);
  }
  
  /**
   * Each text field gets its own watcher, which holds the key it was built with.
   */
  protected class EditTextWatcher implements TextWatcher {
    public String key;
    public EditTextWatcher(String key) { this.key = key; }
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void afterTextChanged(Editable s) {
      String value = s.toString();
      setValue(this.key, value);
    }
  };
  
  /**
   * put replaces any existing value under the key; a JSONException is logged and not rethrown.
   */
  private void setValue(String key, Object value)
  {
    try {
      settings.put(key, value);
    } catch (JSONException e) {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
  }
  
  /**
   * A single listener serves every toggle, reading the key from the button's tag.
   */
  protected final CompoundButton.OnCheckedChangeListener ToggleButtonCheckChanged = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      setValue((String) buttonView.getTag(), isChecked);
    }
  };

  /**
   * Positions map against the Options of the cell's current setting field at callback time.
   */
  protected final AdapterView.OnItemSelectedListener SpinnerValueSelected = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
      Object value = getValue(setting, position);
      setValue((String) parent.getTag(), value);
    }
    // When nothing is selected, settings is left unchanged.
    public void onNothingSelected(AdapterView<?> parent) { }
  };
}
