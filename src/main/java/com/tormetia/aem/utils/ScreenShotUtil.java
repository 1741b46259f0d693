/*
 * Captures a window's content as a PNG at a fixed external-storage path, then waits for that file
 * and uploads it in the background. takeScreenShot deletes any earlier file, writes the new one,
 * and posts one shared runnable on a static handler. The runnable checks for the file every 5000
 * ms and, once it exists, starts an AsyncTask. The upload reads the file into the shared imgData,
 * asks for an upload URL, sends the bytes, and reports COMPLETED or FAILED under a
 * minute-resolution timestamp name.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class ScreenShotUtil {
	private static final String TAG = "ScreenShotActivity";
	/**
	 * Static, so each upload overwrites the bytes read by the previous one.
	 */
	private static byte [] imgData;
	/**
	 * Reset to false at the start of each upload and then set from the status report, so it tells
	 * whether the report was accepted, not whether the bytes were stored.
	 */
	private static boolean screenshotUploaded;

	class UploadRunnable implements Runnable {
		public Context context;

		@Override
		public void run() {
			Log.i(TAG, "attempting screenshot upload");
			boolean screenShotFileExists = screenShotReady();
			if (screenShotFileExists){
				// Reading the file and the network calls run in an AsyncTask, off the handler's
				// thread.
				AsyncTask<Void, Void, Void> upload = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						uploadScreenShot(context);
						return null;
					}
				};
				upload.execute();
			}else {
				// The file is not there yet, so the same runnable reposts itself and keeps
				// retrying every 5000 ms until the file appears.
				uploadHandler.postDelayed(this, 5000);
			}
		}
	}
	private static Handler uploadHandler = new Handler();
	private static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * UploadRunnable is an inner class and needs an outer instance. This single shared instance
	 * means each takeScreenShot overwrites its context.
	 */
	private static UploadRunnable uploadRunnable = new ScreenShotUtil().new UploadRunnable();

	public static void takeScreenShot(Window window, Context context){
		// Clears the old file first so the runnable does not pick up an earlier capture.
		removeScreenshot();
		if (getScreenShot(window)){
			uploadRunnable.context = context;
			uploadHandler.post(uploadRunnable);

		}else {
			Log.e(TAG, "could not take screenshot: ");
		}

	}

	private static boolean screenShotReady(){
		boolean ready= false;
		File screenShotFile = new File(externalStoragePath+"/MokiMDM/shot.png");
		if (screenShotFile.exists()){
			ready = true;
		}
		return ready;
	}

	private static boolean  getScreenShot(Window window){
		boolean screenSuccess = false;
		String mPath =Environment.getExternalStorageDirectory().toString() + "/MokiMDM/shot.png";
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/MokiMDM");
		if(!dir.exists()){
			dir.mkdirs();
		}

		View v = window.getDecorView();
		// Enabling the drawing cache renders the view; createBitmap copies that render before the
		// cache is turned off again.
		v.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		OutputStream fout = null;

		File imageFile = new File(mPath);

		try {
			fout = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();
			screenSuccess = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) fout.close();
			} catch (IOException e) {
			}
		}
		return screenSuccess;
	}
	public static String convertStreamToString(InputStream is)
	{
		// "\\A" matches only at the start of input, so next() returns the whole stream, and an
		// empty stream gives "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static boolean uploadScreenShot(Context context) {
		screenshotUploaded = false;
		Log.i(TAG, "uploading screenshot");

		String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
		String tenantHandle  = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
		String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
		String dateStr = s.format(new Date());
		String fileName = dateStr + ".png";
		try {
			RandomAccessFile f = new RandomAccessFile(externalStoragePath+"/MokiMDM/shot.png", "rw");
			try {
				// The array is sized from the file length, so an empty file gives a zero-length
				// array and takes the no-data branch.
				imgData = new byte[(int)f.length()];
				f.read(imgData);
			} finally {
				f.close();
			}

			if (imgData != null && imgData.length > 0){
				// Request upload URL
				ServiceResponse gcsResponse = AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, deviceId,
						new String[]{fileName}, "/apps/requestScreenshotUploadURLS", context);

				// Only one file name was requested, so only the first upload entry is used.
				ServiceResponse.UploadData uploadData = gcsResponse.getUploadData().get(0);

				// Upload image data
				boolean success =  AEMHttpService.uploadToGoogleCloudStorage(uploadData.getUrl(), uploadData.getAuth(), imgData);
				String status = "COMPLETED";
				if (!success){
					status = "FAILED";
				}
				screenshotUploaded  = AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status,
						fileName, "/apps/reportAppScreenshotsStatus", context);

				if (screenshotUploaded) {
					Log.i(TAG, "screenshot upload successfull");
				}
			}else{
				Log.e(TAG, "No screen shot data to send to the server");
			}
		} catch (Exception e) {
			Log.e(TAG, "failed upload to gcs: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return screenshotUploaded;
	}

	private static boolean removeScreenshot(){
		boolean removed = false;
		File f = new File(externalStoragePath+"/MokiMDM/shot.png");
		// Empty files are left in place, and the method returns false for them.
		if ( f != null && f.length()> 0){
			removed = f.delete();
		}
		return removed;
	}
}
