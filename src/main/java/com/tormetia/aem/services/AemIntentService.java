/*
 * Runs work set off by alarms and server notifications. onHandleIntent reads the origin code put
 * in by AlarmReceiverBase and runs the matching task: a log snapshot, a heartbeat, a pushed
 * command or compliance reporting. Each task runs on BackgroundThreadQueue under one static lock
 * while holding a partial wake lock. The heartbeat path chains into log and storeLogAndDelete,
 * which uploads every stored Log row. After a successful upload it deletes those rows along with
 * all breadcrumbs and logged exceptions.
 */
package com.tormetia.aem.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.BreadCrumbLog;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.dao.BreadCrumbDao;
import com.tormetia.aem.data.model.dao.LogDao;
import com.tormetia.aem.data.model.dao.LogExceptionDao;
import com.tormetia.aem.data.model.dao.ScheduleDao;
import com.tormetia.aem.data.persistence.LogDBHelper;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.http.LogsHttpService;
import com.tormetia.aem.receivers.base.AlarmReceiverBase;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.model.dao.DeviceDao;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.network.report.NetworkDiagnosticsReporter;
import com.tormetia.util.HeartBeatUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AemIntentService extends IntentService implements NotificationListener {

  /**
   * Compared with the value read from ORIGIN_EXTRA; 0, the default when the extra is absent,
   * matches none of them.
   */
  public static final int LOG_ALARM_RECEIVER = 1;
  public static final int HEART_BEAT_ALARM_RECEIVER = 4;
  public static final int COMMAND_RECEIVER = 5;
  public static final int COMPLIANCE_ALARM_RECEIVER = 6;

  private static final String TAG = "AemIntentService";

  public static final String IDLE = "idle";
  public static final String START_UP = "startup";
  public static final String CRASH = "crash";
  public static final String ENROLLMENT = "enrollment";

  public static final String NOTIFICATION_UPDATE = "update";
  public static final String NOTIFICATION_SYNC_LOGS = "sync_logs";

  /**
   * The heartbeat still runs if it falls due within this many milliseconds of now, so an alarm
   * firing slightly early is not skipped.
   */
  private static final long HEART_BEAT_BUFFER = 1000L;
  public static final String AEM_COMMAND_RECEIVER = "AEMCommandReceiver";

  /**
   * Static, so task bodies from every service instance run one at a time, even if the queue runs
   * them on several threads.
   */
  private static Object lock = new Object();
  private Context context;
  LocationInfo locationInfo;

  public AemIntentService() {
    super("Logging Service");
  }

  public AemIntentService(String name) {
    super(name);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "On Create");
    // The application context is kept because the queued runnable can outlive onHandleIntent, and
    // IntentService stops itself once that returns.
    context = getApplicationContext();
    locationInfo = LocationInfo.getInstance(context);

  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // onHandleIntent returns as soon as the task is queued; the actual work runs later, off the
    // service's own worker thread.
    BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          int origin = intent.getIntExtra(AlarmReceiverBase.ORIGIN_EXTRA, 0);
          PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.tormetia.aem.util.AemIntentService");
          // Acquired with no timeout, which is why the release below sits in a finally block: a
          // throwing task still lets the CPU sleep.
          wl.acquire();
          Log.i(TAG, "running "+origin);
          try {
            // There is no default branch, so an unknown origin only takes and releases the wake
            // lock.
            switch (origin) {
              case LOG_ALARM_RECEIVER:
                log(context);
                break;
              case HEART_BEAT_ALARM_RECEIVER:
                heartBeat(AemIntentService.IDLE, context);
                break;
              case COMMAND_RECEIVER:
                command(context, intent);
                break;
              case COMPLIANCE_ALARM_RECEIVER:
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

  public static void compliance(Context context, Intent intent) {
    Log.i(TAG, "<COMPLIANCE> posting reports");
    AEMHttpService.postComplianceReports(context);
    Schedule schedule = Schedule.getInstance(context);
    // The compliance time is recorded after posting without checking any result from the post.
    schedule.setLastComplianceTime(System.currentTimeMillis());
    ScheduleDao.save(context, schedule);
  }

  /**
   * Reads the aem command from the intent extras, converts it to an object and hands it on
   * to the command handler when tenant handle and device id are known.
   */
  public static void command(Context context, Intent intent) {
    com.tormetia.aem.data.model.Log aemLog = new com.tormetia.aem.data.model.Log(context);
    Bundle aemIntentExtras = intent.getExtras();
    if (aemIntentExtras != null) {
      String commandJson = aemIntentExtras.getString("command");
      Log.i(AEM_COMMAND_RECEIVER, "commandstring is " + commandJson);
      Command command = new Gson().fromJson(commandJson, Command.class);
      Device device = DeviceDao.getDevice(context);
      String tenantHandle = device.getTenantHandle();
      String deviceId = Device.getDeviceId(context);
      // When either value is null or empty, the command is dropped without a log line.
      if (tenantHandle != null && tenantHandle.length() > 0
          && deviceId != null && deviceId.length() > 0) {
        try {
          Log.i(AEM_COMMAND_RECEIVER, "handling aem command");
          // Exceptions from handling are logged here and not passed on, so one bad command does
          // not stop later queued tasks.
          AEMHttpService.handleCommand(command, tenantHandle, deviceId, context, aemLog, false);
        } catch (Exception e) {
          Log.e(AEM_COMMAND_RECEIVER, e.getMessage(), e);
        }
      }
    } else {
      Log.i(AEM_COMMAND_RECEIVER, "intent has null extras");
    }
  }

  /**
   * Sends a heartbeat when the configured interval has elapsed, then uploads the stored logs.
   *
   * @param operation - status sent with the heartbeat: <startup|crash|enrollment|idle>
   */
  public static void heartBeat(String operation, Context context) {
    Log.i(TAG, "<HEARTBEAT> trying with status " + operation + "at time " + new Date().toString());
    try {
      Schedule schedule = Schedule.getInstance(context);
      Date date = new Date(schedule.getLastHeartBeatTime());
      Log.i(TAG, "<HEARTBEAT> last heartbeat was for " + date.toString() + " and interval is " + HeartBeatUtil.getHeartBeatIntervalAsMillis());
      long interval = HeartBeatUtil.getHeartBeatIntervalAsMillis();
      // For example, a last heartbeat at 100000 and an interval of 60000 give nextTime 160000, so
      // the check below passes once the clock reaches 159000.
      long nextTime = schedule.getLastHeartBeatTime() + interval;
      Log.i(TAG, "<HEARTBEAT> scheduled for " + new Date(nextTime).toString());
      long currentTime = System.currentTimeMillis();
      if (nextTime <= (currentTime + HEART_BEAT_BUFFER)) {
        Log.i(TAG, "<HEARTBEAT> running with status " + operation);
        // Saved before any network call, so a failed or slow heartbeat still pushes the next
        // attempt a full interval out.
        schedule.setLastHeartBeatTime(System.currentTimeMillis());
        ScheduleDao.save(context, schedule);
        Device device = DeviceDao.getDevice(context);
        String tenantHandle = device.getTenantHandle();
        String deviceId = Device.getDeviceId(context);
        if (tenantHandle != null && tenantHandle.length() > 0
            && deviceId != null && deviceId.length() > 0) {
          BreadCrumbLog breadCrumbLog = new BreadCrumbLog(context);
          AEMHttpService.runHeartBeatWithStatus(operation, tenantHandle, deviceId, context, breadCrumbLog);
        } else {
          Log.i(TAG, "<HEARTBEAT> missing tenant handle: " + tenantHandle + "or device id: " + deviceId);
        }
        // Diagnostics, a fresh snapshot and the upload run even when the tenant handle or device
        // id is missing; storeLogAndDelete then checks again and returns early.
        NetworkDiagnosticsReporter.reportBasicNetworkDiagnostics(context);
        log(context);
        // The snapshot just saved by log goes out in this upload.
        storeLogAndDelete(context, true);
      } else {
        Log.i(TAG, "<HEARTBEAT> too soon with status " + operation);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Records lastLogTime, then saves one new Log row built from the context; rows pile up until a
   * successful storeLogAndDelete removes them.
   */
  public static void log(Context context) {
    LogDBHelper databaseHelper = LogDBHelper.getLogDBHelper(context);
    Log.i(TAG, "storing log to data provider.");
    Schedule schedule = Schedule.getInstance(context);
    schedule.setLastLogTime(System.currentTimeMillis());
    ScheduleDao.save(context, schedule);
    LogDao logDAO = databaseHelper.getLogDao();
    com.tormetia.aem.data.model.Log aemLog = new com.tormetia.aem.data.model.Log(context);
    logDAO.save(aemLog);
  }

  public static void storeLog(Context context) {
    storeLogAndDelete(context, true);

  }

  public static void storeLogAndDelete(Context context, boolean delete) {
    Log.i(TAG, "uploading logs to server");
    try {
      Device device = DeviceDao.getDevice(context);
      String tenantHandle = device.getTenantHandle();
      String deviceId = Device.getDeviceId(context);
      if (deviceId.length() == 0 || tenantHandle.length() == 0) {
        Log.e(TAG,
            "FUBAR MISSING TENANTHANDLE OR DEVICE ID, tenanthandle "
                + tenantHandle + ", saving deviceId " + deviceId);
        return;
      }
      Log.i(TAG, "device id " + deviceId + ", tenantId " + tenantHandle);
      LogDBHelper databaseHelper = LogDBHelper
          .getLogDBHelper(context);
      LogDao logDAO = databaseHelper.getLogDao();
      // Every row is loaded and sent in one request; with no rows, an empty JSON array is still
      // sent.
      List<com.tormetia.aem.data.model.Log> logs = logDAO.queryForAll();
      Log.i(TAG, "logs count = " + logs.size());
      boolean uploadWasSuccessfull = LogsHttpService.patchLogs(logs, context);
      if (uploadWasSuccessfull && delete) {
        // Deletes exactly the uploaded rows, so a Log saved after the query stays for the next
        // upload, while breadcrumbs and logged exceptions are cleared in full.
        logDAO.delete(logs);
        BreadCrumbDao.deleteAll(context);
        LogExceptionDao.deleteAll(context);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  @Override
  public boolean shouldRemoveListener() {
    // Returning false keeps this service registered as a notification listener.
    return false;
  }

  @Override
  public void receivedNotification(JSONObject jsonObject) {
    // optString gives a non-null default for a missing key, so the comparison simply fails; only
    // an "update" value of "sync_logs" starts an upload.
    if (jsonObject.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_SYNC_LOGS)) {
      // Runs on the caller's thread, outside the background queue and the lock.
      storeLog(context);
    }
  }
}
