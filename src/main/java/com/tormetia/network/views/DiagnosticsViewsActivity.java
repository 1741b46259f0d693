/*
 * Shows the latest network diagnostic report as pass/warn/fail icons and detail tables, and lets
 * the user run a new check. On creation it reads the newest stored check through the database
 * helper; if there is none, it requests one and shows a progress dialog until the callback
 * delivers a result. configureViews sets the status icons from aggregated results first, then
 * rebuilds every info container from views created in code. Every builder reads the shared report
 * field, so report must be non-null before configureViews runs. Layouts, ids and drawables are all
 * looked up by name at runtime through getIdentifier.
 */
package com.tormetia.network.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.network.diagnostics.storage.NetworkCheckDBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DiagnosticsViewsActivity extends Activity {

  /**
   * Progress dialog that is showing, or null when none is. It is set when a check is requested and
   * cleared by the callback or by onDestroy.
   */
  private ProgressDialog dialog;
  /**
   * Check currently displayed. It is replaced by each non-null result from the callback, and every
   * build method reads it.
   */
  private NetworkCheck report;
  /**
   * Obtained from OpenHelperManager in onCreate and released in onDestroy, so each getHelper call
   * is matched by one releaseHelper call.
   */
  private NetworkCheckDBHelper helper;
  private MokiManage.INetworkReportCallback callback;

  /**
   * Text shown for max and average latency when a ping result is not a valid object.
   */
  public static final String FAILURE_PING_TIME = "-1.0";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getResources().getIdentifier("diagnostics_activity_view", "layout",
        getPackageName()));

    // The helper must exist before getMostRecentCheck, which reads the latest insert through its
    // DAO.
    helper = OpenHelperManager.getHelper(this, NetworkCheckDBHelper.class);
    report = getMostRecentCheck();

    Button button =
        (Button) findViewById(getResources().getIdentifier("runCheckButton", "id", getPackageName()));
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        runNewCheck();
      }

    });

    Button endButton =
        (Button) findViewById(getResources().getIdentifier("exitView", "id", getPackageName()));
    endButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }

    });

    // One callback instance serves both the first automatic request and every later button
    // request.
    callback = new MokiManage.INetworkReportCallback() {

      @Override
      public void reportReceived(ArrayList<NetworkCheck> result) {
      }

      @Override
      public void reportReceived(NetworkCheck result) {
        if (dialog != null) {
          dialog.dismiss();
          dialog = null;
        }
        // Null when the check could not be made: the views stay as they are.
        if (result == null) {
          return;
        }
        report = result;
        configureViews();
      }

    } ;

    // Nothing is stored yet, so the screen waits for a fresh check instead of building views from
    // a null report.
    if (report == null) {
      dialog = getProgressDialog();
      // Replaces the "Please Wait" text that getProgressDialog set when it showed the dialog.
      dialog.setMessage("Retrieving new check");
      MokiManage.sharedInstance().getNetworkCheck(callback, true);
    }
    else {
      configureViews();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A check still running must not leave its progress dialog on the closed window.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (helper != null) {
      // Releasing only when getHelper succeeded keeps the release paired with the acquire.
      OpenHelperManager.releaseHelper();
    }
  }

  /**
   * Get progress dialog for views.
   *
   * @return ProgressDialog
   */
  private ProgressDialog getProgressDialog() {
    return ProgressDialog.show(this, "", "Please Wait");
  }

  /**
   * Sets the five status icons. Ports and URLs fold their many entries into one result through
   * compareStringResults; an empty port map or host list therefore shows "pass". Each port value
   * is unboxed by getResultForBoolean, so the map must not hold null values.
   */
  private void aggregateInfoForStatusImages() {
    ImageView imageView =
        (ImageView) findViewById(getResources().getIdentifier("pingStatusImage", "id",
            getPackageName()));
    setResultImage(imageView, getPingResultAggregate());

    imageView =
        (ImageView) findViewById(getResources().getIdentifier("dnsStatusImage", "id",
            getPackageName()));

    setResultImage(imageView, report.getDnsResult());

    imageView =
        (ImageView) findViewById(getResources().getIdentifier("ipStatusImage", "id",
            getPackageName()));

    setResultImage(imageView, report.isIpAddressIsValid() ? "pass" : "fail");

    ArrayList<String> results = new ArrayList<String>();
    for (Boolean b : report.getOpenPorts().values()) {
      results.add(getResultForBoolean(b));
    }

    imageView =
        (ImageView) findViewById(getResources().getIdentifier("portStatusImage", "id",
            getPackageName()));

    setResultImage(imageView, compareStringResults(results.toArray(new String[results.size()])));

    results = new ArrayList<String>();
    for (HostStats hs : report.getCheckedHosts()) {
      results.add(hs.getResult());
    }

    imageView =
        (ImageView) findViewById(getResources().getIdentifier("urlStatusImage", "id",
            getPackageName()));

    setResultImage(imageView, compareStringResults(results.toArray(new String[results.size()])));
  }

  /**
   * All three ping stats must be valid objects before their results are combined; if any one is
   * invalid, the ping row shows "fail" without looking at the others.
   */
  private String getPingResultAggregate() {
    // aggregate all ping results to one
    String result = "";
    if (report.getMokiManagePing().isValidObject() && report.getGatewayPing().isValidObject()
        && report.getOutsidePing().isValidObject()) {
      result =
          compareStringResults(report.getOutsidePing().getResult(), report.getGatewayPing()
              .getResult(), report.getMokiManagePing().getResult());
    }
    else {
      result = "fail";
    }

    return result;
  }

  /**
   * Only "pass", "warn" and "fail" change the background. Any other string leaves the current
   * image in place, and a null string throws on equals.
   */
  private void setResultImage(ImageView imageView, String string) {
    if (string.equals("pass")) {
      imageView.setBackgroundResource(getResources().getIdentifier("tick", "drawable",
          getPackageName()));
    }
    else if (string.equals("warn")) {
      imageView.setBackgroundResource(getResources().getIdentifier("warning", "drawable",
          getPackageName()));
    }
    else if (string.equals("fail")) {
      imageView.setBackgroundResource(getResources().getIdentifier("close", "drawable",
          getPackageName()));
    }
  }

  /**
   * Severity order is fail > warn > pass. The first "fail" returns at once; otherwise any "warn"
   * wins over "pass". For example, ("pass", "warn", "pass") gives "warn", ("warn", "fail") gives
   * "fail", and no arguments gives "pass". Entries must not be null.
   */
  private String compareStringResults(String... results) {
    String compareResult = "pass";
    for (String string : results) {
      if (string.equals("fail")) {
        return "fail";
      }
      else if (string.equals("warn") && !compareResult.equals("warn")) {
        compareResult = "warn";
      }
    }

    return compareResult;
  }

  /**
   * Uses the same callback as onCreate, which dismisses this dialog and redraws the views when a
   * non-null result arrives.
   */
  private void runNewCheck() {
    dialog = getProgressDialog();
    MokiManage.sharedInstance().getNetworkCheck(callback, true);
  }

  /**
   * Icons are refreshed before the tables. Each container is cleared and refilled, so running this
   * again after a new check replaces the old rows instead of adding to them.
   */
  private void configureViews() {
    aggregateInfoForStatusImages();

    // most recent check info
    LinearLayout linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("checkInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildCheckInfoSection());

    // ping info
    linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("pingInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildPingSection());

    // dns info
    linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("dnsInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildDnsSecion());

    // ip info
    linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("ipInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildValidIp());

    // port info
    linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("portInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildPortSection());

    // url info
    linearLayout =
        (LinearLayout) findViewById(getResources().getIdentifier("urlInfo", "id", getPackageName()));
    addViewsToLayout(linearLayout, buildUrlSection());
  }

  /**
   * The first argument is the container from the inflated layout. The second is the freshly built
   * section that becomes its only child.
   */
  private void addViewsToLayout(ViewGroup layout, LinearLayout linearLayout) {
    if (layout.getChildCount() > 0) {
      layout.removeAllViews();
    }
    layout.addView(linearLayout);
  }

  private NetworkCheck getMostRecentCheck() {
    return helper.getNetworkCheckDao().getLatestInsert();
  }

  /**
   * Two columns of label/value rows. Each column is given width 0 and weight 1, so they split the
   * row into equal halves.
   */
  private LinearLayout buildCheckInfoSection() {
    LinearLayout linearLayout = getLinearLayout();
    linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));

    boolean advanced = report.isAdvancedCheck();
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

    // The report timestamp is passed to Date, which reads it as milliseconds since the epoch.
    LinearLayout leftLayout =
        buildSection("Last Check:", formatDate(new Date(report.getTimeStamp())),
            "NetworkType:", report.getNetworkType(), "Signal Strength:",
            String.valueOf(report.getSignalStrength()));

    leftLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    linearLayout.addView(leftLayout);

    leftLayout =
        buildSection("Check Type:", advanced ? "Advanced" : "Basic", "Platform:", "Android",
        		"OS Version:", Build.VERSION.RELEASE);
    leftLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    linearLayout.addView(leftLayout);
    return linearLayout;
  }

  /**
   * The three ping columns carry weight 1 each, and weightSum is 3 to match. The two 2-pixel
   * dividers have no weight, so they keep their fixed width between the columns.
   */
  private LinearLayout buildPingSection() {
    LinearLayout linearLayout = getLinearLayout();
    linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));

    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    linearLayout.setWeightSum(3.0f);

    PingStats moki = report.getMokiManagePing();
    PingStats gateway = report.getGatewayPing();
    PingStats outside = report.getOutsidePing();

    linearLayout.addView(buildPingSection("Moki", moki));
    linearLayout.addView(addSpacingView(true));
    linearLayout.addView(buildPingSection("Outside", outside));
    linearLayout.addView(addSpacingView(true));
    linearLayout.addView(buildPingSection("Gateway", gateway));

    return linearLayout;
  }

  /**
   * True gives a 2-pixel-wide, full-height divider for use between columns. False gives a
   * full-width, 2-pixel-tall divider for use between stacked rows.
   */
  private View addSpacingView(boolean verticle) {
    View view = new View(this);
    if (verticle) {
      view.setLayoutParams(new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT));
    }
    else {
      view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
    }
    view.setBackgroundColor(Color.parseColor("#EDEDED"));
    return view;
  }

  private LinearLayout buildDnsSecion() {
    // The text result is "pass" for any response time of 0 or more and "fail" for -1 or less.
    return buildSection("Response Time:", String.valueOf(report.getDnsResponseTime()),
        "Result:", getResultForBoolean((report.getDnsResponseTime() > -1)));
  }

  private LinearLayout buildValidIp() {
    return buildSection("IP Address:", report.getIpAddress(), "Result:",
        getResultForBoolean(report.isIpAddressIsValid()));
  }

  /**
   * Ports 443 and 80 are unboxed straight from the map, so both keys must be present. Ports
   * 5228–5230 go through Boolean.TRUE.equals, so an absent key or a null value shows "fail".
   */
  private LinearLayout buildPortSection() {
    LinearLayout linearLayout = getLinearLayout();
    linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    linearLayout.setWeightSum(2.0f);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

    HashMap<Integer, Boolean> ports = report.getOpenPorts();
    LinearLayout layout =
        buildSection("443:", getResultForBoolean(ports.get(443)), "80:",
            getResultForBoolean(ports.get(80)));
    layout.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    linearLayout.addView(layout);

    layout =
        buildSection("5228:", getResultForBoolean(Boolean.TRUE.equals(ports.get(5228))), "5229:",
            getResultForBoolean(Boolean.TRUE.equals(ports.get(5229))), "5230:",
            getResultForBoolean(Boolean.TRUE.equals(ports.get(5230))));
    layout.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    linearLayout.addView(layout);
    return linearLayout;
  }

  /**
   * A horizontal divider goes before every host after the first, because the child count is only
   * positive once a host section has been added. With no checked hosts the section is empty.
   */
  private LinearLayout buildUrlSection() {
    LinearLayout linearLayout = getLinearLayout();
    for (HostStats hostStats : report.getCheckedHosts()) {

      if (linearLayout.getChildCount() > 0) {
        linearLayout.addView(addSpacingView(false));
      }
      linearLayout.addView(buildSection("URL:", hostStats.getUrl(), "Response Time:",
          String.valueOf(hostStats.getResponseTime()), "Response Code:", String.valueOf(hostStats
              .getResponseCode()), "Result:", hostStats.getResult()));
    }

    return linearLayout;
  }

  /*
   * Build table row from list of (labels, values) key, value pair structure
   * should be - (label, value, label, value) where its a continual set of
   * (label, value) -- If the number of items are odd, then the last value will
   * be
   * ignored.
   */
  private LinearLayout buildSection(String... labelValue) {
    LinearLayout linearLayout = getLinearLayout();
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout labelLayout = getLinearLayout();
    LinearLayout valueLayout = getLinearLayout();

    // Integer division pairs the arguments. Six strings give three rows, with labels stacked in
    // one vertical column and values in a second column beside it.
    for (int i = 0; i < (labelValue.length / 2); i++) {
      String label = labelValue[(i * 2)];
      String value = labelValue[((i * 2) + 1)];

      TextView tv = getTextView(label, null);
      labelLayout.addView(tv);

      tv = getTextView(value, null);
      valueLayout.addView(tv);
    }

    linearLayout.addView(labelLayout);
    linearLayout.addView(valueLayout);
    return linearLayout;
  }

  /*
   * Builds table rows with the following values:
   * [Server Name]
   * -------- Max Latency [value] -------------------- Avg Latency [value]
   * -------------------- Missing Packets [value]
   * -------------------- Result [result]
   */
  private LinearLayout buildPingSection(String serverName, PingStats stat) {
    String maxTime = "";
    String avgTime = "";
    int packetsMissing = 0;
    String result = "";
    // An invalid stat shows -1.0 for both latencies, -1 for missing packets and "fail" for the
    // result, matching the "fail" that getPingResultAggregate uses.
    if (stat.isValidObject()) {
      maxTime = String.valueOf(stat.getMaxPingTime());
      avgTime = String.valueOf(stat.getAvgPingTime());
      packetsMissing = stat.getMissingPackets();
      result = stat.getResult();
    }
    else {
      // set to default values
      maxTime = FAILURE_PING_TIME;
      avgTime = FAILURE_PING_TIME;
      packetsMissing = -1;
      result = "fail";
    }

    LinearLayout linearLayout = getLinearLayout();
    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    linearLayout.setGravity(Gravity.CENTER);

    TextView tv;
    tv = getTextView(serverName, null);
    tv.setPadding(0, 10, 0, 10);
    linearLayout.addView(tv);

    // Labels align to the left edge and values to the right. Each view is placed below the view
    // whose id it names, with -1 meaning the top of the parent. The ids only need to be unique
    // within this RelativeLayout, and a new one is built on every call.
    RelativeLayout relativeLayout = getRelativeLayout();
    relativeLayout.setPadding(10, 0, 10, 0);

    tv = getTextView("Max Latency:", getLayoutParams(true, -1));
    tv.setId(1);
    relativeLayout.addView(tv);

    tv = getTextView("Avg. Latency:", getLayoutParams(true, 1));
    tv.setId(2);
    relativeLayout.addView(tv);

    tv = getTextView("Missing Packets:", getLayoutParams(true, 2));
    tv.setId(3);
    relativeLayout.addView(tv);

    // No id is set, because no view is positioned below this last label.
    tv = getTextView("Result:", getLayoutParams(true, 3));
    relativeLayout.addView(tv);

    tv = getTextView(maxTime, getLayoutParams(false, -1));
    tv.setId(5);
    // The average value goes below the max value (id 5), in the same way the left column stacks
    // below ids 1 and 2.
    relativeLayout.addView(tv);ViewGroup.LayoutParams layoutParams = getLayoutParams(false, 5);

    tv = getTextView(avgTime, layoutParams);
    tv.setId(6);
    relativeLayout.addView(tv);

    String s = String.valueOf(packetsMissing);
    layoutParams = getLayoutParams(false, 6);

    tv = getTextView(s, layoutParams);
    tv.setId(7);
    relativeLayout.addView(tv);

    tv = getTextView(result, getLayoutParams(false, 7));
    relativeLayout.addView(tv);

    linearLayout.addView(relativeLayout);

    return linearLayout;
  }

  /**
   * Defaults to vertical orientation with 5-pixel padding. Callers that need rows switch to
   * horizontal orientation and override the layout params.
   */
  private LinearLayout getLinearLayout() {
    LinearLayout l = new LinearLayout(this);
    l.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    l.setPadding(5, 5, 5, 5);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /**
   * With null params the view gets wrap-content RelativeLayout params; otherwise the caller's
   * positioning rules are kept. The size value 20 is read as scaled pixels.
   */
  private TextView getTextView(String text, ViewGroup.LayoutParams lp) {
    TextView tv = new TextView(this);
    if (lp == null) {
      lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    tv.setLayoutParams(lp);
    tv.setTextSize(20);
    tv.setText(text);
    return tv;
  }

  private RelativeLayout getRelativeLayout() {
    RelativeLayout rl = new RelativeLayout(this);
    rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return rl;
  }

  /**
   * For example, (false, 5) returns params aligned to the parent's right edge and placed below the
   * view with id 5, while (true, -1) pins the view to the top-left.
   */
  private ViewGroup.LayoutParams getLayoutParams(boolean left, int guide) {
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    if (left) {
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }
    else {
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }
    if (guide == -1) {
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }
    else {
      lp.addRule(RelativeLayout.BELOW, guide);
    }
    return lp;
  }

  /**
   * The pattern yields a 12-hour time with an AM/PM marker, followed by month/day/year. The
   * instance comes from the default locale, which supplies the marker text.
   */
  private String formatDate(Date date) {
    SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
    format.applyPattern("hh:mma MM/dd/yyyy");

    return format.format(date);
  }

  /**
   * The parameter is a primitive, so every Boolean passed in is auto-unboxed.
   */
  private String getResultForBoolean(boolean resultBool) {
    String result = "pass";
    if (!resultBool) {
      result = "fail";
    }

    return result;
  }

}
