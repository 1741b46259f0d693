/*
 * Captures a window's view hierarchy into a PNG at a fixed path on external storage, then uploads
 * it from the background thread queue. takeScreenShot deletes the previous file, writes the new
 * one and enqueues a single shared UploadRunnable. That runnable polls every five seconds until
 * the file exists, then calls uploadScreenShot. uploadScreenShot reads the whole file, requests an
 * upload URL, sends the bytes and reports the result to the server. State is held in static fields
 * shared by every call: the runnable and its context, the last image bytes and the last upload
 * result.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenShotUploader {
    private static final String TAG = "ScreenShotActivity";
    /**
     * This is reset to false at the start of each upload and ends up holding whether the status
     * report succeeded.
     */
    private static boolean screenshotUploaded;
    /**
     * These are the bytes of the last screenshot read. They stay in memory after the upload.
     */
    private static byte imgData[];
    /**
     * The path is resolved once, when the class loads; getScreenShot builds the same directory
     * path on its own.
     */
    private static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * UploadRunnable is an inner class, so it needs an outer instance, which this one exists only
     * to supply. Because there is one shared runnable, a second takeScreenShot before the upload
     * runs replaces the context the pending run will use.
     */
    private static UploadRunnable uploadRunnable = (new ScreenShotUploader()).new UploadRunnable();

    // Uploads the screenshot once the file exists, otherwise retries after five seconds.
    class UploadRunnable implements Runnable {
        /**
         * takeScreenShot sets this before enqueueing, and run reads it.
         */
        public Context context;

        public void run() {
            Log.i(TAG, "attempting screenshot upload");

            if (screenShotReady()) {
                uploadScreenShot(context);
            } else {
                try {
                    // The sleep happens on the queue's own thread, so other queued work waits
                    // behind it.
                    Thread.sleep(5000);
                    // The same runnable is enqueued again, so it keeps checking every five seconds
                    // until the file appears.
                    BackgroundThreadQueue.sharedInstance().enqueue(ScreenShotUploader.uploadRunnable);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void takeScreenShot(Window window, Context context) {
        // The old file is removed first so the readiness check cannot pick up a stale shot. A
        // zero-length file is left in place.
        removeScreenshot();

        if (getScreenShot(window)) {
            uploadRunnable.context = context;
            BackgroundThreadQueue.sharedInstance().enqueue(uploadRunnable);
        } else {
            Log.e(TAG, "could not take screenshot: ");
        }
    }

    private static boolean screenShotReady() {
        File screenShotFile = new File(externalStoragePath + "/MokiMDM/shot.png");
        return screenShotFile.exists();
    }

    private static boolean getScreenShot(Window window) {
        boolean screenSuccess = false;

        String mPath = Environment.getExternalStorageDirectory().toString() + "/MokiMDM/" + "shot.png";

        File directory = new File(Environment.getExternalStorageDirectory().toString() + "/MokiMDM");

        if (!directory.exists()) {
            // The result of mkdirs is not checked. If the directory is still missing, the
            // FileOutputStream constructor throws FileNotFoundException, which is caught below,
            // and the method returns false.
            directory.mkdirs();
        }

        View rootView = window.getDecorView();

        // The drawing cache must be on for getDrawingCache to return the rendered view.
        // createBitmap copies it, so the cache can be turned off straight away.
        rootView.setDrawingCacheEnabled(true);

        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        OutputStream fileOutputStream = null;
        File file = new File(mPath);
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            screenSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed again here to cover a failure in compress or flush. A
                // second close on a FileOutputStream that is already closed has no effect.
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
            }
        }

        return screenSuccess;
    }

    private static boolean uploadScreenShot(Context context){
        screenshotUploaded = false;

        Log.i(TAG, "uploading screenshot");

        String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
        String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
        String savedDeviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

        // Names are unique only to the minute, so two uploads within the same minute use the same
        // file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String currentDateAndTime = sdf.format(new Date()) + ".png";

        try {
            RandomAccessFile screenShotFile = new RandomAccessFile(externalStoragePath + "/MokiMDM/shot.png", "rw");

            // The whole file is read into memory. Its length is cast to int to size the array.
            imgData = new byte[(int) screenShotFile.length()];
            screenShotFile.read(imgData);
            screenShotFile.close();

            // An empty file skips the server calls and the method returns false.
            if (imgData != null && imgData.length > 0) {
                ServiceResponse gcsUrlsResponse = AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, savedDeviceId,
                        new String[]{currentDateAndTime}, "/apps/requestScreenshotUploadURLS", context);
                ServiceResponse.UploadData uploadData = gcsUrlsResponse.getUploadData().get(0);

                boolean gcsResponse = AEMHttpService.uploadToGoogleCloudStorage(uploadData.getUrl(),
                        uploadData.getAuth(), imgData);

                String status = "COMPLETED";

                if (!gcsResponse) {
                    status = "FAILED";
                }

                // The return value reflects whether the status report went through, so it can be
                // true even when the upload itself reported FAILED.
                screenshotUploaded = AEMHttpService.reportUploadStatusFor(tenantHandle, savedDeviceId, status,
                        currentDateAndTime, "/apps/reportAppScreenshotsStatus", context);

                if (screenshotUploaded) {
                    Log.i(TAG, "screenshot upload successfull");
                }
            } else {
                Log.e(TAG, "No screen shot data to send to the server");
            }
        } catch (Exception e) {
            Log.e(TAG, "failed upload to gcs: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return screenshotUploaded;
    }

    private static boolean removeScreenshot() {
        boolean removed = false;

        File screenShotFile = new File(externalStoragePath + "/MokiMDM/shot.png");

        // The file is deleted only when it has content; a missing file has length 0, so nothing
        // happens and false is returned.
        if (null != screenShotFile && screenShotFile.length() > 0) {
            removed = screenShotFile.delete();
        }

        return removed;
    }
}
