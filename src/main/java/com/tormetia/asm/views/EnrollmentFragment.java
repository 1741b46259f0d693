/*
 * Shows the device's enrollment state as a scrolling column of white cells, and drives enrolling
 * and unenrolling from it. onCreateView builds the scroll view and list, fills the list through
 * buildView, and registers finishedReg for the registration-finished and unregistration-finished
 * broadcasts; onDestroyView unregisters it. Submitting a code or confirming unenroll shows a
 * progress dialog and starts the shared AppRegistration flow. The later broadcast hides that
 * dialog and rebuilds the list, and buildView picks the layout by whether the device is
 * registered. The hosting activity must implement IDialogActivity, since every dialog is shown and
 * removed through it.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.views.dialogs.IDialogActivity;

public class EnrollmentFragment extends Fragment implements View.OnClickListener {
    /**
     * Set to the hosting activity in onCreateView; every helper below reads it, so none of them
     * may run before that.
     */
    Context context;
    ScrollView scrollView;
    LinearLayout list;
    AppRegistration appReg;
    /**
     * Holds the inflated progress layout while it is shown and null otherwise; showProgress and
     * hideProgress keep this in step with what the activity displays.
     */
    View progressDialog;

    /**
     * Handles both finish broadcasts. A message of exactly FAILED only hides progress and shows a
     * toast. Any other message rebuilds the list. For the registration action it first marks the
     * shared Device registered and saves it, then pushes settings through the shared instance if
     * the message contains push and pulls them otherwise. The unregistration action goes straight
     * to rebuilding.
     */
    BroadcastReceiver finishedReg = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Read with no null check, so each broadcast must carry a message extra.
            String message = intent.getStringExtra("message");
            Log.i("RegReciever", message);
            Log.i("RegReciever", "dialog is " + progressDialog);
            if (progressDialog != null) {
                hideProgress();
            }
            if (message.equals("FAILED")) {
                Log.i("RegReciever", "showing toast");
                Toast.makeText(getActivity(), "Enrollment failed: Bad Code", Toast.LENGTH_LONG).show();
            } else {
                if(intent.getAction().equals(AppRegistration.NOTIFICATION_REG_FINISHED))
                {
                    Device device = Device.sharedInstance(context);
                    device.setRegistered();
                    device.save();
                    if(message.contains("push")) {
                        MokiASM.sharedInstance().pushSettings(null);
                    } else {
                        MokiASM.sharedInstance().pullSettings();
                    }
                }
                Log.i("RegReciever", "build view");

                // buildView clears the list before refilling it, so repeated broadcasts never
                // stack layouts.
                buildView();
            }
        }
    };

    /**
     * Inflates the progress layout and hands it to the activity only on the first call; while it
     * is shown, later calls just replace its title and message text.
     */
    private void showProgress(String title, String message) {
        if(progressDialog == null) {
            // Layout and view ids are looked up by resource name at runtime, so the app must
            // contain a layout named progress with TextViews whose ids are title and message.
            int progressId = context.getResources().getIdentifier("progress", "layout", context.getPackageName());
            progressDialog = getActivity().getLayoutInflater().inflate(progressId, null);
            IDialogActivity act = (IDialogActivity)getActivity();
            act.showDialog(progressDialog);
        }
        setProgressTitle(title);
        setProgressMessage(message);
    }

    /**
     * Removes the view through the activity and clears the field, so the next showProgress
     * inflates a fresh layout.
     */
    private void hideProgress() {
        Log.i("EnrollmentFragment", "hide progress");
        IDialogActivity act = (IDialogActivity)getActivity();
        act.removeDialog(progressDialog);
        progressDialog = null;
    }
    /**
     * Needs progressDialog to be non-null; showProgress calls it only after inflating.
     */
    private void setProgressMessage(String message) {
        int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
        ((TextView)progressDialog.findViewById(messageId)).setText(message);
    }
    private void setProgressTitle(String title){
        int titleId = context.getResources().getIdentifier("title", "id", context.getPackageName());
        ((TextView)progressDialog.findViewById(titleId)).setText(title);
    }
    @Override
    public void onAttach(Activity a)
    {
        super.onAttach(a);
        Log.i("EnrollmentFragment", "onAttach " + this + ", " + a);
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.i("EnrollmentFragment", "onDettach " + this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        // Stored before anything else because toDP and the view builders below read context.
        context = getActivity();
        // Cached here for the enrollment code shown by buildRegisteredView; other methods fetch
        // the shared instance again.
        appReg = AppRegistration.sharedInstance("", context);
        list = new LinearLayout(context);
        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Converted once: 25 dp becomes the list's side margins and its top and bottom padding.
        int sidePaddingInDP = toDP(25);
        listLayoutParams.leftMargin = sidePaddingInDP;
        listLayoutParams.rightMargin = sidePaddingInDP;
        list.setLayoutParams(listLayoutParams);
        list.setPadding(0, sidePaddingInDP, 0, sidePaddingInDP);
        list.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(list);
        // Filled before the receiver is registered, so the first layout reflects the current
        // state.
        buildView();

        IntentFilter regReceiverFilter = new IntentFilter(AppRegistration.NOTIFICATION_REG_FINISHED);
        regReceiverFilter.addAction(AppRegistration.NOTIFICATION_UN_REG_FINISHED);
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED means broadcasts from
        // other apps are not delivered here, and older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(finishedReg, regReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(finishedReg, regReceiverFilter);
        }
        return scrollView;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a new view does not add a second one.
        getActivity().unregisterReceiver(finishedReg);
        // A dialog still shown when the view goes away is removed from the activity as well.
        if (progressDialog != null) {
            hideProgress();
        }
    }

    /**
     * Clears the list and refills it with one of two layouts, chosen by whether the shared
     * AppRegistration reports the device registered; any open progress dialog is removed first.
     */
    private void buildView() {
        if (progressDialog != null) {
            hideProgress();
        }
        list.removeAllViews();
        if(AppRegistration.sharedInstance("",context).isRegistered() == true) {
            buildRegisteredView();
        } else {
            buildUnregisteredView();
        }
    }

    /**
     * Builds seven cells: status, support ID, support phone, enrollment code, version, company
     * name and the unenroll button. A divider sits between each pair, six in all. Values come from
     * the shared Device, appReg and the package manager.
     */
    private void buildRegisteredView() {
        RelativeLayout topcell = getNewCell();
        RelativeLayout middlecell = getNewCell();
        RelativeLayout supportCell = getNewCell();
        RelativeLayout contactCell = getNewCell();
        RelativeLayout versioncell = getNewCell();
        RelativeLayout bottomcell = getNewCell();
        RelativeLayout buttoncell = getNewCell();

        TextView statusLabel = getNewLeftAlignedTextView("Status");
        TextView supportIdLabel =  getNewLeftAlignedTextView("Support ID");
        TextView contactNumberLabel = getNewLeftAlignedTextView("Support Phone Number");
        TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");
        TextView versionLabel = getNewLeftAlignedTextView("Version");
        TextView enrolledWithLabel = getNewLeftAlignedTextView("Enrolled With");

        TextView enrollmentStatusLabel = getNewRightAlignedTextView("Enrolled");
        Device device = Device.sharedInstance(context);
        TextView supportIdValue = getNewRightAlignedTextView(device.getSupportID());
        TextView contactNumberValue = getNewRightAlignedTextView(device.getContactNumber());
        TextView enrollmentCodeValueLabel = getNewRightAlignedTextView(appReg.getShortCode());
        // Stays empty if the package manager cannot find this app's own package, so the version
        // cell then shows a blank value.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        TextView versionValueLabel = getNewRightAlignedTextView(version);

        TextView tenantValueLabel = getNewRightAlignedTextView(Device.sharedInstance(context).getCompanyName());

        Button button = getNewButton("Unenroll this Device");

        // Asks for confirmation before unenrolling, using a dialog layout found by name that holds
        // title, message, cancel and confirm views.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final IDialogActivity act = (IDialogActivity) getActivity();
                int dialogId = context.getResources().getIdentifier("dialog", "layout", context.getPackageName());
                int cancelId = context.getResources().getIdentifier("cancel", "id", context.getPackageName());
                int lightBlueId = context.getResources().getIdentifier("light_blue", "color", context.getPackageName());
                int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());
                int titleId = context.getResources().getIdentifier("title", "id", context.getPackageName());
                int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());

                final View alert = act.getLayoutInflater().inflate(dialogId, null);
                TextView title = (TextView)alert.findViewById(titleId);
                title.setText("Unenroll Device?");
                TextView message = (TextView)alert.findViewById(messageId);
                message.setText("This will unenroll this device.");
                Button cancel = (Button)alert.findViewById(cancelId);
                cancel.setBackgroundColor(act.getResources().getColor(lightBlueId));
                final Button confirm = (Button)alert.findViewById(confirmId);
                confirm.setText("Unenroll");
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        act.removeDialog(alert);
                    }
                });
                // Confirm closes the prompt, opens the progress dialog and starts unregistering;
                // finishedReg later hides progress and rebuilds the list.
                confirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        act.removeDialog(alert);
                        showProgress("Unenrolling", "Deleting device info");
                        unregister();
                    }
                });
                act.showDialog(alert);
            }
        });
        topcell.addView(statusLabel);
        topcell.addView(enrollmentStatusLabel);

        supportCell.addView(supportIdLabel);
        supportCell.addView(supportIdValue);

        contactCell.addView(contactNumberLabel);
        contactCell.addView(contactNumberValue);

        middlecell.addView(enrollmentCodeLabel);
        middlecell.addView(enrollmentCodeValueLabel);

        versioncell.addView(versionLabel);
        versioncell.addView(versionValueLabel);

        bottomcell.addView(enrolledWithLabel);
        bottomcell.addView(tenantValueLabel);

        buttoncell.addView(button);

        // The order of addView calls is the on-screen order, top to bottom.
        list.addView(topcell);
        list.addView(getDivider());
        list.addView(supportCell);
        list.addView(getDivider());
        list.addView(contactCell);
        list.addView(getDivider());
        list.addView(middlecell);
        list.addView(getDivider());
        list.addView(versioncell);
        list.addView(getDivider());
        list.addView(bottomcell);
        list.addView(getDivider());
        list.addView(buttoncell);
    }
    /**
     * Builds three cells, holding the status, a code entry field and a Submit button, separated by
     * two dividers.
     */
    private void buildUnregisteredView() {
        RelativeLayout topcell = getNewCell();
        RelativeLayout middlecell = getNewCell();
        RelativeLayout bottomcell = getNewCell();

        TextView statusLabel = getNewLeftAlignedTextView("Status");
        TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");

        TextView enrollmentStatusLabel = getNewRightAlignedTextView("Not Enrolled");
        final EditText codeEditText = new EditText(context);
        // Given a fixed 200 dp width, right-aligned with the same 30 dp right margin as the value
        // labels.
        codeEditText.setLayoutParams(getAlignRightLayoutParams(toDP(200)));
        codeEditText.requestFocus();
        codeEditText.setSingleLine();
        // Asks the window to keep the soft keyboard up while the code field is on screen; tapping
        // a cell hides it through onClick.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button button = getNewButton("Submit");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input does nothing: no progress dialog and no registration attempt.
                if (codeEditText.getText() != null && codeEditText.getText().length() > 0) {
                    showProgress("Enrolling", "Checking invite");
                    Device device = Device.sharedInstance(context);
                    // The code is saved on the Device before registration starts with the same
                    // text; the outcome comes back through finishedReg, which hides the progress
                    // dialog.
                    device.setInviteCode(codeEditText.getText().toString());
                    device.save();
                    AppRegistration.sharedInstance("", context).beginRegistration(codeEditText.getText
                            ().toString());
                }
            }
        });

        topcell.addView(statusLabel);
        topcell.addView(enrollmentStatusLabel);

        middlecell.addView(enrollmentCodeLabel);
        middlecell.addView(codeEditText);

        bottomcell.addView(button);

        list.addView(topcell);
        list.addView(getDivider());
        list.addView(middlecell);
        list.addView(getDivider());
        list.addView(bottomcell);
    }

    /**
     * Makes a button that fills its cell and is centered in it, with 20 sp bold white text over
     * the enroll_button_background drawable looked up by name.
     */
    private Button getNewButton(String title) {
        Button button = new Button(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(buttonLayoutParams);
        button.setText(title);
        button.setTextSize(20);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        int enrollButtonId = context.getResources().getIdentifier("enroll_button_background", "drawable", context.getPackageName());
        button.setBackgroundResource(enrollButtonId);
        return button;
    }
    /**
     * Builds the label for the left side of a cell: content-sized, pinned to the left edge 30 dp
     * in and centered vertically.
     */
    private TextView getNewLeftAlignedTextView(String labelText) {
        TextView label = getNewTextView(labelText);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.setMargins(toDP(30), 0, 0, 0);
        label.setLayoutParams(labelLayoutParams);

        return label;
    }
    /**
     * Builds the value for the right side of a cell, laid out by getAlignRightLayoutParams with
     * content width.
     */
    private TextView getNewRightAlignedTextView(String valueText) {
        TextView value = getNewTextView(valueText);
        value.setLayoutParams(getAlignRightLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT));
        return value;
    }
    private TextView getNewTextView(String text) {
        TextView view = new TextView(context);
        view.setTextSize(20);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(Color.BLACK);
        view.setText(text);
        return view;
    }

    /**
     * Each cell is 69 dp tall with 25 dp side margins and a white background. It registers this
     * fragment as its click listener, which is how onClick below receives cell taps.
     */
    private RelativeLayout getNewCell() {
        RelativeLayout cell = new RelativeLayout(context);
        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,toDP(69));
        int sidePaddingInDP = toDP(25);
        cellLayoutParams.leftMargin = sidePaddingInDP;
        cellLayoutParams.rightMargin = sidePaddingInDP;
        cell.setLayoutParams(cellLayoutParams);
        cell.setBackgroundColor(Color.WHITE);
        cell.setOnClickListener(this);
        return cell;
    }

    /**
     * Builds a 2 dp tall line with the same 25 dp side margins as the cells, drawn from the
     * header_under_line drawable.
     */
    private View getDivider() {
        ImageView underline = new ImageView(context);
        int sidePaddingInDP = toDP(25);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,toDP(2));
        lineLayoutParams.leftMargin = sidePaddingInDP;
        lineLayoutParams.rightMargin = sidePaddingInDP;
        underline.setLayoutParams(lineLayoutParams);
        int headerUnderLine = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
        underline.setImageResource(headerUnderLine);
        return underline;
    }

    /**
     * The caller gives the width: WRAP_CONTENT for values and a dp size for the code field. The
     * view is pinned right with a 30 dp margin and centered vertically.
     */
    private RelativeLayout.LayoutParams getAlignRightLayoutParams(int width) {
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(width ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.setMargins(0, 0, toDP(30), 0);
        return labelLayoutParams;
    }

    /**
     * Turns dp into whole pixels by scaling with screen density and adding 0.5 before the int cast
     * truncates, which rounds to nearest. For example, 25 dp at density 1.5 gives 37.5 + 0.5 = 38
     * px, and 69 dp at density 2.0 gives 138.5, truncated to 138.
     */
    int toDP(float dps)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    private void unregister() {
        // Only starts the request; completion arrives as the unregistration-finished broadcast.
        AppRegistration.sharedInstance("", context).beginUnregistering();
    }

    // Tapping a cell hides the soft keyboard.
    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The cast holds because context is the hosting activity; with no focused view there is no
        // window token and nothing is hidden.
        View focused = ((Activity)context).getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
