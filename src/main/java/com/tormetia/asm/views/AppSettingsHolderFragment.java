/*
 * Builds its layout in code: a vertical column with a 50 dp crumb strip over a details frame that
 * takes the remaining height, each given a resource id looked up by name. While building, it hands
 * the details frame and its id to AppSettingsActivity and puts a BreadCrumbFragment in the strip.
 * The other methods forward to the activity, which keeps the state.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The landscape settings panel beside the group list: crumbs over the details of the chosen group
 * or of the enrollment. The activity keeps the shown lists; this panel gives them a place.
 */
public class AppSettingsHolderFragment extends Fragment {

	/**
	 * Set by setBackstackChangedListener and read only in onAttach, so it must be set before the
	 * fragment is attached to have any effect.
	 */
	private boolean followBackstack;

	private AppSettingsActivity activity() {
		return (AppSettingsActivity) getActivity();
	}

	/**
	 * Back then closes the top list, the crumbs following.
	 */
	public void setBackstackChangedListener() {
		followBackstack = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (followBackstack) {
			// The host must be an AppSettingsActivity, as it is cast and registered as the back
			// stack listener.
			activity.getFragmentManager().addOnBackStackChangedListener((AppSettingsActivity) activity);
		}
	}

	@Override
	public void onDetach() {
		// Removal runs whether or not onAttach added the listener.
		getActivity().getFragmentManager().removeOnBackStackChangedListener(activity());
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String packageName = getActivity().getPackageName();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout crumbs = new FrameLayout(getActivity());
		crumbs.setId(getResources().getIdentifier("breadcrumbs", "id", packageName));
		// Fixed strip height of 50 dp in pixels; e.g. density 2.0 gives 100 px, and the cast drops
		// any fraction.
		layout.addView(crumbs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
		FrameLayout details = new FrameLayout(getActivity());
		details.setId(getResources().getIdentifier("details", "id", packageName));
		// Zero height with weight 1 makes the details frame fill whatever the strip leaves.
		layout.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		AppSettingsActivity activity = activity();
		// The activity adds detail fragments into this frame by containerid, so both must be set
		// before any list is shown.
		activity.detailsFrame = details;
		activity.containerid = details.getId();
		activity.fragmentManager.beginTransaction().replace(crumbs.getId(), new BreadCrumbFragment()).commit();
		return layout;
	}

	public void popToFirst() {
		activity().popToFirst();
	}

	public void setSettings(JSONObject settings) {
		activity().setSettings(settings);
	}

	/**
	 * The header is the first crumb.
	 */
	public void setHeaderText(String headerText) {
		// Crumbs already shown are cleared first, so later lists start again under this header.
		activity().setHeaderText(headerText);
		BreadCrumbFragment crumbs = activity().crumbs();
		crumbs.clear();
		crumbs.pushCrumb(headerText);
	}

	public String getHeaderText() {
		return activity().getHeaderText();
	}

	public void setSettingsArray(JSONArray settingsArray) {
		activity().setSettingsArray(settingsArray);
	}

	public void showSettings() {
		activity().showSettings();
	}

	public void showEnrollment() {
		AppSettingsActivity activity = activity();
		// Lists above the first are popped before the enrollment view is added, and the crumbs
		// restart at the Enrollment Details header.
		activity.popToFirst();
		setHeaderText("Enrollment Details");
		activity.enrollment = new EnrollmentFragment();
		activity.enrollmentShowing = true;
		// commitAllowingStateLoss lets this run after the activity has saved its state, and
		// executePendingTransactions applies it now rather than on a later pass of the main loop.
		activity.fragmentManager.beginTransaction().add(activity.containerid, activity.enrollment).commitAllowingStateLoss();
		activity.fragmentManager.executePendingTransactions();
	}
}
