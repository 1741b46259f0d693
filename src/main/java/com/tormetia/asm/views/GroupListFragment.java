/*
 * Rebuilds its adapter whenever showGroups runs, both when the view is created and when a schema
 * is set. showGroups does nothing until both the list and the schema exist, so either order works.
 * Row positions match indexes in the schema's Groups array, with one extra row at the end.
 */
package com.tormetia.asm.views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormetia.appregistration.AppRegistration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the schema's groups by title, in schema order, and last an Enroll or Unenroll row that
 * opens the enrollment view. Choosing a group is passed to the item selected listener.
 */
public class GroupListFragment extends Fragment implements AdapterView.OnItemClickListener {

	public String[] groupNames = new String[0];
	private JSONObject schema;
	private ListView list;
	private AdapterView.OnItemSelectedListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setOnItemClickListener(this);
		showGroups();
		return list;
	}

	public void setOnItemSelectedlistener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setSchema(JSONObject schema) {
		this.schema = schema;
		showGroups();
	}

	private void showGroups() {
		if (schema == null || list == null) {
			return;
		}
		JSONArray groups = schema.optJSONArray("Groups");
		// One slot more than the groups, for the enrollment row; e.g. three groups give four
		// names, with index 3 holding Enroll or Unenroll.
		groupNames = new String[groups.length() + 1];
		for (int i = 0; i < groups.length(); i++) {
			groupNames[i] = groups.optJSONObject(i).optString("Title");
		}
		// The label reflects registration at build time and changes only when showGroups runs
		// again.
		groupNames[groups.length()] = AppRegistration.sharedInstance("", getActivity()).isRegistered() ? "Unenroll" : "Enroll";
		int cell = getResources().getIdentifier("group_list_cell", "layout", getActivity().getPackageName());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), cell, groupNames));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last row opens enrollment in the activity. Any other position, equal to its Groups
		// index, goes to the listener as an onItemSelected call, and is ignored when no listener
		// is set.
		if (position == groupNames.length - 1) {
			((AppSettingsActivity) getActivity()).showEnrollment();
		} else if (listener != null) {
			listener.onItemSelected(parent, view, position, id);
		}
	}
}
