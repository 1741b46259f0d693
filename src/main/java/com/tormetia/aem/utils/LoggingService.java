/*
 * Receives the intents started by the alarm and command receivers and moves each one onto the
 * shared background thread queue. There, under one static lock and a partial wakelock, it runs the
 * work chosen by the "intent_origin" extra: saving a log entry, uploading stored logs, sending a
 * heartbeat, handling a server command or posting compliance reports. The handlers record their
 * last-run times in the shared Schedule singleton. The heartbeat handler also reads that time to
 * skip runs that come too early. As a NotificationListener, the service also starts a log upload
 * when a sync-logs notification arrives.
 */
package com.tormetia.aem.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.BreadCrumbDataAccess;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.asm.MokiASM;
import com.tormetia.network.report.NetworkDiagnosticsReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * An IntentService that hands each request to the background thread queue,
 * where it logs, uploads logs, runs the heartbeat, handles commands or posts
 * compliance reports depending on the intent origin.
 * 
 * A partial wakelock is held while the work runs.
 */

public class LoggingService extends IntentService implements NotificationListener {
    /**
     * These origin codes are sent as the "intent_origin" extra. A missing extra reads as 0, which
     * matches no case, so such an intent does nothing.
     */
    public static final int LOG_ALARM_RECEIVER = 1;
    public static final int STORE_LOGS_ALARM_RECEIVER = 2;
	public static final int HEART_BEAT_ALARM_RECEIVER = 4;
	public static final int COMMAND_RECEIVER = 5;
    public static final int COMPLIANCE_ALARM_RECEIVER = 6;
	private static final String TAG = "LoggingService";

	/**
	 * These status strings are passed to heartBeat and sent with the heartbeat; the heartbeat
	 * alarm always uses IDLE.
	 */
	public static final String IDLE = "idle";
	public static final String START_UP = "startup";
	public static final String CRASH = "crash";
	public static final String ENROLLMENT = "enrollment";
	/**
	 * receivedNotification reads the NOTIFICATION_UPDATE key and compares its value with
	 * NOTIFICATION_SYNC_LOGS.
	 */
	public static final String NOTIFICATION_UPDATE = "update";
	public static final String NOTIFICATION_SYNC_LOGS = "sync_logs";

	/**
	 * A heartbeat due within this margin of now counts as due, so an alarm firing a little early
	 * still sends it.
	 */
	private static final long HEART_BEAT_BUFFER = 1000; //one second

	/**
	 * The lock is static, so work from every service instance and every queued intent runs one at
	 * a time.
	 */
	private static Object lock = new Object();

	private Context context;
	LocationInfo locationInfo;

	// A constructor is required, and must call the super IntentService(String)
	// constructor with a name for the worker thread.
	public LoggingService() {
		super("Logging Service");
	}

	public LoggingService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "On Create");

		// The application context is kept because the queued work runs after onHandleIntent has
		// returned, when IntentService may already have stopped this service.
		context = getApplicationContext();
		locationInfo = LocationInfo.getInstance(context);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// onHandleIntent returns at once; the real work happens later on BackgroundThreadQueue's
		// thread.
		BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
			public void run() {
				synchronized (lock) {
					int origin = intent.getIntExtra("intent_origin", 0);

					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"com.tormetia.aem.util.LoggingService");
					// The partial wakelock keeps the CPU running during network work. The finally
					// block below releases it even if a handler throws.
					wl.acquire();

					try {
						switch (origin) {
							case LoggingService.STORE_LOGS_ALARM_RECEIVER:
								LoggingService.storeLog(context);
								break;
							case LoggingService.LOG_ALARM_RECEIVER:
								log();
								break;
							case LoggingService.HEART_BEAT_ALARM_RECEIVER:
								BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> service received intent", context);
								heartBeat(IDLE, context);
								break;
							case LoggingService.COMMAND_RECEIVER:
								command(context, intent);
								break;
							case LoggingService.COMPLIANCE_ALARM_RECEIVER:
	                            compliance(context, intent);
	                            break;
						}
					} finally {
						wl.release();
					}
				}
			}
		});
	}
    
    /**
     * The post call's result is not checked here; the last compliance time is stamped once the
     * call returns.
     */
    public static void compliance(final Context context, final Intent intent) {
        Log.i(TAG, "<COMPLIANCE> posting reports");
        AEMHttpService.postComplianceReports(context);
        Schedule scheduleObject = Schedule.getInstance(context);
        scheduleObject.setLastComplianceTime(System.currentTimeMillis());
        scheduleObject.save();
	}
	
	/**
	 * Parses the JSON in the "command" extra with Gson and passes it on only when both the tenant
	 * handle and the device id are non-empty. Exceptions from handleCommand are logged and then
	 * dropped.
	 */
	public static void command(final Context context, final Intent intent) {
		com.tormetia.aem.data.model.Log aLog = new com.tormetia.aem.data.model.Log(context);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			String commandString = extras.getString("command");
			Log.i("AEMCommandReceiver", "commandstring is " + commandString);

			Command aemCommand = new Gson().fromJson(commandString, Command.class);

			String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
			String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
			String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

			if (tenantHandle != null && tenantHandle.length() > 0 && deviceId != null && deviceId.length() > 0) {
				try {
					Log.i("AEMCommandReceiver", "handling aem command");
					AEMHttpService.handleCommand(aemCommand, tenantHandle, deviceId, context, aLog, false);
				} catch (Exception e) {
					Log.e("AEMCommandReceiver", e.getMessage(), e);
				}
			}
		} else {
			Log.i("AEMCommandReceiver", "intent has null extras");
		}
	}

	/**
	 * Returns the heartbeat interval in milliseconds. A value of 0 becomes 60 minutes (3,600,000
	 * ms), and 5 is raised to 15 (900,000 ms). A value of -1 is left as is and gives -60,000 ms.
	 * There is no null guard, so a null "Values" object throws, and heartBeat catches it.
	 */
	protected static long getHeartbeatInterval(Context c) {
		long remoteInterval = 0;
		MokiASM asmInstance = MokiASM.sharedInstance("", c);
		JSONObject settings = asmInstance.getSettings();
		remoteInterval = settings.optJSONObject("Values").optLong("aemHeartbeatInterval"); //interval is minutes

		Log.i(TAG, "<HEARTBEAT> interval is " + remoteInterval);

		if (remoteInterval == 0) {
			remoteInterval = 60;
		} else if (remoteInterval != -1) {
			if (remoteInterval < 15) remoteInterval = 15;
		}

		return remoteInterval * 1000 * 60;
	}

	public static void heartBeat(String status, Context context) {
		Log.i(TAG, "<HEARTBEAT> trying with status " + status + "at time " + new Date().toString());
		BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> trying with status " + status + "at time " + new Date().toString(), context);

		try {
			Schedule scheduleObject = Schedule.getInstance(context);
			long increment = getHeartbeatInterval(context);
			// For example, with the last heartbeat at 10:00 and a 60-minute interval, the
			// heartbeat is due at 11:00.
			long scheduledTime = scheduleObject.getLastHeartBeatTime() + increment;
			Log.i(TAG, "<HEARTBEAT> scheduled for " + new Date(scheduledTime).toString());
			BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> scheduled for " + new Date(scheduledTime).toString(), context);

			// Continuing the example, a call at 10:59:59.5 runs because 11:00 is not later than
			// now plus one second. A call at 10:30 returns early. With an interval of -1, the due
			// time lies in the past, so the heartbeat always runs.
			if (scheduledTime > (System.currentTimeMillis() + HEART_BEAT_BUFFER)) {
				Log.i(TAG, "<HEARTBEAT> too soon with status " + status);
				BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> too soon with status " + status, context);
				return;
			}

			Log.i(TAG, "<HEARTBEAT> running with status " + status);
			BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> running with status " + status, context);
			
			//else, heartbeat now!
			scheduleObject.setLastHeartBeatTime(System.currentTimeMillis());
			scheduleObject.save();

			String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
			String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
			String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

			if (tenantHandle != null && tenantHandle.length() > 0 && deviceId != null && deviceId.length() > 0) {
				AEMHttpService.runHeartBeatWithStatus(status, tenantHandle, deviceId, context,
						new com.tormetia.aem.data.model.Log(context));
			} else {
				BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> missing tenant handle: " + tenantHandle + "or device id: " + deviceId, context);
			}

			// Network diagnostics run on every heartbeat that is due, even when the ids are
			// missing and nothing was sent.
			NetworkDiagnosticsReporter.reportBasicNetworkDiagnostics(context);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			BreadCrumbDataAccess.logBreadCrumb("<HEARTBEAT> exception " + e.getMessage(), context);
		}
	}

	/**
	 * Records the last log time and then saves a new Log entry, built from the context, through a
	 * LogDataAccess that is opened before and closed after the save. Any exception is only logged.
	 */
	private void log() {
		Log.i(TAG, "storing log to data provider.");

		try {
			Schedule scheduleObject = Schedule.getInstance(context);
			scheduleObject.setLastLogTime(System.currentTimeMillis());
			scheduleObject.save();

			LogDataAccess logProvider = new LogDataAccess(context);
			logProvider.open();

			com.tormetia.aem.data.model.Log logEntry = new com.tormetia.aem.data.model.Log(context);
			logProvider.save(logEntry);

			logProvider.close();
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	public static void storeLog(Context context) {
		storeLogAndDelete(context, true);
	}

	/**
	 * Requests an upload URL for one file named with the current day, in yyyy-MM-dd format with a
	 * .txt ending. It then uploads every stored log entry to that URL. On success it records the
	 * push time and optionally deletes the local logs. In either case it reports COMPLETED or
	 * FAILED to the server.
	 */
	public static void storeLogAndDelete(Context context, boolean deleteLogAfterUpload) {
		Log.i(TAG, "uploading logs to server");
		try {
			String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
			String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
			String savedDeviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

			// A null entry throws here and ends in the catch below, so no upload is attempted.
			if(savedDeviceId.length()==0||tenantHandle.length()==0){
				Log.e(TAG,"FUBAR MISSING TENANTHANDLE OR DEVICE ID, tenanthandle "+tenantHandle+", saving deviceId "+savedDeviceId);
				return;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String currentDateAndTime = sdf.format(new Date()) + ".txt";

			Log.i(TAG, "device id " + savedDeviceId + ", tenantId " + tenantHandle);

			ServiceResponse gcsUrlsResponse = AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, savedDeviceId,
					new String[]{currentDateAndTime}, "/apps/requestLogUploadURLS", context);
			// Only one file name was requested, so only the first upload entry is used.
			ServiceResponse.UploadData uploadData = gcsUrlsResponse.getUploadData().get(0);

			LogDataAccess logProvider = new LogDataAccess(context);
			logProvider.open();

			List<com.tormetia.aem.data.model.Log> logs = logProvider.findAll();
			boolean success = AEMHttpService.uploadLogToGoogleCloudStorage(logs, uploadData.getUrl(),
					uploadData.getAuth());

			String status = "FAILED";

			if (success) {
				status = "COMPLETED";
				Schedule scheduleObject = Schedule.getInstance(context);
				scheduleObject.setLastlogsPushTime(System.currentTimeMillis());
				scheduleObject.save();

				if (deleteLogAfterUpload) {
					// Local logs are deleted only after a successful upload, so after a failure
					// they remain for the next attempt.
					logProvider.deleteAll();
				}
			}

			logProvider.close();

			AEMHttpService.reportUploadStatusFor(tenantHandle, savedDeviceId, status, currentDateAndTime,
					"/apps/reportAppLogsStatus", context);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean shouldRemoveListener() {
		// Returning false keeps this listener registered after each notification.
		return false;
	}

	@Override
	public void receivedNotification(JSONObject payload) {
		// optString gives an empty string when the key is absent, so no null check is needed
		// before equals.
		String notification = payload.optString(NOTIFICATION_UPDATE);

		if (notification.equals(NOTIFICATION_SYNC_LOGS)) {
			storeLog(context);
		}
	}
}
