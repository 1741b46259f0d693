/*
 * Sends a list of Log rows as one JSON array in a PATCH request to the device's "logs" REST
 * endpoint, and reports whether the request completed.
 */
package com.tormetia.aem.http;

import android.content.Context;

import com.tormetia.aem.data.model.Log;
import com.tormetia.http.MokiHttpService;

import java.io.InputStream;
import java.util.List;

public class LogsHttpService extends MokiHttpService {

	private static final String TAG = "LogsHttpService";
	private static final String LOGS_ENDPOINT = "logs";

	/**
	 * Returns true only when the reachability check and the PATCH both finish without throwing.
	 * Exceptions inside the try are logged at info level and give false, but URL building and JSON
	 * serialization run before it, so their exceptions reach the caller.
	 */
	public static boolean patchLogs(List<Log> logs, Context context) throws Exception {
		boolean didSendLogs = false;
		String deviceRestUrl = getDeviceRestUrl(context, LOGS_ENDPOINT);
		String data = gson.toJson(logs);
		InputStream inputStream = null;
		try {
			handleReachability(deviceRestUrl, context);
			inputStream = patchAndReturnStream(deviceRestUrl, data, "Content-Type", "application/json");
			didSendLogs = true;
		} catch (Exception e) {
			android.util.Log.i("LogsHttpService", e.getMessage(), e);
		} finally {
			// The response stream is closed without being read, on success and on failure alike.
			close(inputStream);
		}
		return didSendLogs;
	}
}
