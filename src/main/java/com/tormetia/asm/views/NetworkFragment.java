/*
 * Shows a summary of the latest stored network check as five status images, and opens the detailed
 * diagnostics screen on request. onCreateView loads the newest NetworkCheck through
 * NetworkCheckDBHelper and inflates the layout found by name. When a check exists,
 * aggregateInfoForStatusImages reduces each area (ping, DNS, IP address, ports and checked hosts)
 * to a pass, warn or fail string. setResultImage maps that string to a tick, warning or close
 * drawable, and compareStringResults merges several results into one.
 */
package com.tormetia.asm.views;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.storage.NetworkCheckDBHelper;
import com.tormetia.network.views.DiagnosticsViewsActivity;

import java.util.ArrayList;

public class NetworkFragment extends Fragment
{
    View rootView;
    /**
     * Holds the newest stored check, or null when none exists; the aggregation methods read it and
     * need it non-null.
     */
    NetworkCheck report;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkCheckDBHelper networkCheckDBHelper = new NetworkCheckDBHelper(getActivity());
        // With no check stored yet the status images stay empty.
        report = networkCheckDBHelper.getNetworkCheckDao().getLatestInsert();

        int fragmentId = getResources().getIdentifier("network_diagnostics_fragment", "layout", getActivity().getPackageName());
        rootView = inflater.inflate(fragmentId, container, false);
        if (report != null) {
            aggregateInfoForStatusImages();
        }

        // The detail button is wired whether or not a check exists.
        int buttonId = getResources().getIdentifier("showDetailCheck", "id", getActivity().getPackageName());
        final Button viewActivity = (Button) rootView.findViewById(buttonId);
        viewActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent(getActivity(), DiagnosticsViewsActivity.class);
                getActivity().startActivity(viewIntent);
            }
        });

        // The fragment manager adds the returned layout to the container and removes it with the
        // fragment.
        return rootView;
    }

    /**
     * Needs report and rootView to be set. Each port Boolean is mapped to pass or fail before
     * merging, while hosts give their own result strings; the results list is cleared and reused
     * between the two.
     */
    private void aggregateInfoForStatusImages(){
        int imageId = getResources().getIdentifier("pingImage", "id", getActivity().getPackageName());
        ImageView pingResultImage = (ImageView) rootView.findViewById(imageId);
        setResultImage(pingResultImage,getPingResultAggregate());

        imageId = getResources().getIdentifier("dnsImage", "id", getActivity().getPackageName());
        ImageView dnsResultImage = (ImageView) rootView.findViewById(imageId);
        setResultImage(dnsResultImage,report.getDnsResult());

        imageId = getResources().getIdentifier("ipImage", "id", getActivity().getPackageName());
        ImageView ipResultImage = (ImageView) rootView.findViewById(imageId);
        setResultImage(ipResultImage,(report.isIpAddressIsValid() == true)? "pass" : "fail");

        ArrayList<String> results = new ArrayList<>();
        // A null Boolean in the map would throw NullPointerException when unboxed for
        // getResultForBoolean.
        for(Boolean aBoolean: report.getOpenPorts().values()){
            results.add(getResultForBoolean(aBoolean));
        }
        imageId = getResources().getIdentifier("portImage", "id", getActivity().getPackageName());
        ImageView portResultImage = (ImageView) rootView.findViewById(imageId);
        setResultImage(portResultImage,compareStringResults(results.toArray(new String[results.size()])));

        results.clear();
        for(HostStats hostStats: report.getCheckedHosts()){
            results.add(hostStats.getResult());
        }

        imageId = getResources().getIdentifier("urlImage", "id", getActivity().getPackageName());
        ImageView urlResultImage = (ImageView) rootView.findViewById(imageId);
        setResultImage(urlResultImage,compareStringResults(results.toArray(new String[results.size()])));
    }

    /**
     * Any status other than the three known strings leaves the view's background unchanged.
     */
    private void setResultImage(ImageView view, String status){
        if(status.equals("pass"))
        {
            view.setBackgroundResource(getResources().getIdentifier("tick","drawable", getActivity().getPackageName()));
        } else if(status.equals("warn")){
            view.setBackgroundResource(getResources().getIdentifier("warning","drawable", getActivity().getPackageName()));
        } else if(status.equals("fail")){
            view.setBackgroundResource(getResources().getIdentifier("close","drawable", getActivity().getPackageName()));
        }
    }
    /**
     * Fail wins and stops the scan, warn beats pass, and no results at all give pass: (pass, warn,
     * pass) yields warn and (warn, fail) yields fail.
     */
    private String compareStringResults(String ... results){
        String result = "pass";
        for (String string: results) {
            if(string.equals("fail")){
                result = "fail";
                break;
            }else if(string.equals("warn") && !result.equals("warn")){
                result = "warn";
            }
        }
        return result;
    }

    private String getResultForBoolean(boolean result)
    {
        String resultString = "pass";
        if(result == false)
        {
            resultString = "fail";
        }
        return resultString;
    }

    /**
     * All three pings must be valid objects for their results to be merged; if any is not, the
     * ping area is fail.
     */
    private String getPingResultAggregate()
    {
        String result = "";
        if(report.getMokiManagePing().isValidObject() && report.getGatewayPing().isValidObject() && report.getOutsidePing().isValidObject())
        {
            result = compareStringResults(report.getOutsidePing().getResult(), report.getGatewayPing().getResult(), report.getMokiManagePing().getResult());
        }
        else{
        result = "fail";}

        return result;
    }
}
