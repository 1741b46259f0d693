/*
 * Runs the compliance report post off the caller's thread and delivers its result on the main
 * thread. getComplianceReport enqueues work on the shared BackgroundThreadQueue, where the
 * blocking post runs. A Handler bound to the main Looper then carries the report, which may be
 * null, to the callback.
 */
package com.tormetia.manage.api.compliance;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.manage.api.MokiManage;

public class ComplianceManager
{
    /**
     * Posts the compliance report on the background queue and hands the server's verdict, null on
     * failure, to the callback on the main thread.
     */
    public static void getComplianceReport(final MokiManage.IComplianceReportCallback callback, final Context context)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            public void run()
            {
                // Declared final so the main-thread Runnable can capture it.
                final ComplianceReport report = AEMHttpService.postComplianceReports(context);
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.reportReceived(report);
                    }
                });
            }
        });
    }
}
