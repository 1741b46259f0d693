/*
 * Runs network diagnostic work on the shared background queue and hands each result to a callback
 * on the main thread. getNetworkReports fetches a list of checks from the server, while
 * postNetworkReports makes one check, builds a report from it and posts that report. Both return
 * their results through a Handler bound to the main looper, so callback code runs on the UI
 * thread.
 */
package com.tormetia.manage.api.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.network.diagnostics.Diagnostics;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.report.NetworkDiagnosticReportBuilder;
import com.tormetia.network.report.NetworkDiagnosticsReporter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class NetworkManager
{

    public static void getNetworkReports(final MokiManage.INetworkReportCallback callback, final Context context)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            public void run()
            {

                ArrayList<NetworkCheck> checks = NetworkDiagnosticsReporter.getCheckArrayFromServer(context);
                invokeCallbackOnUIThread(callback, checks);
            }
        });
    }

    public static void postNetworkReports(final MokiManage.INetworkReportCallback callback, final Context context, final boolean includeAdvancedDiagnostics)
    {
        // Passing null diagnostics makes the run build a default Diagnostics from the context.
        postNetworkReports(callback, context, includeAdvancedDiagnostics, null);
    }

    /**
     * Runs the check with the given diagnostics, which hold extra hosts to check; null checks the
     * regular ones.
     */
    public static void postNetworkReports(final MokiManage.INetworkReportCallback callback, final Context context, final boolean includeAdvancedDiagnostics, final Diagnostics hostsToCheck)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            public void run()
            {
                NetworkCheck check = null;
                try {
                    // A supplied Diagnostics takes precedence; otherwise a fresh one is built from
                    // the context on each run.
                    Diagnostics diagnostics = hostsToCheck != null ? hostsToCheck : new Diagnostics(context);
                    NetworkDiagnosticReportBuilder reportBuilder = new NetworkDiagnosticReportBuilder(context, includeAdvancedDiagnostics);
                    // The check has to exist before the builder can fold it into the report, and
                    // the report is posted only after it is built.
                    check = diagnostics.getNetworkCheck(includeAdvancedDiagnostics);
                    reportBuilder.buildForReport(check);
                    NetworkDiagnosticsReporter.reportNetworkDiagnostics(context, reportBuilder);
                } catch (IOException ioex) {
                    // IO and JSON failures are only printed; the callback still gets the check
                    // made so far, or null.
                    ioex.printStackTrace();
                } catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                }
                // The callback is optional here; with null the report is still posted, but no
                // result is delivered.
                if (callback != null) {
                    invokeCallbackOnUIThread(callback, check);
                }
            }
        });
    }

    private static void invokeCallbackOnUIThread(final MokiManage.INetworkReportCallback callback, final ArrayList<NetworkCheck> networkChecks)
    {
        // A new Handler on the main looper is made for each call, so the callback runs on the main
        // thread whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.reportReceived(networkChecks);
            }
        });
    }

    /**
     * Single-check form; the check passed in is null if the failure happened before
     * getNetworkCheck returned.
     */
    private static void invokeCallbackOnUIThread(final MokiManage.INetworkReportCallback callback, final NetworkCheck networkCheck)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.reportReceived(networkCheck);
            }
        });
    }
}
