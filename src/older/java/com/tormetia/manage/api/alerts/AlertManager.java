package com.tormetia.manage.api.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throttles alert uploads to at most one send every 15 minutes. Queued and cleared alerts are kept
 * in SharedPreferences as JSON strings, and two entries count as the same alert when their
 * "alertid" values are equal.
 */
public class AlertManager extends BroadcastReceiver {

	private static final String TAG = "AlertManager";
	private static final String KEY_ALERTS = "alerts";
	private static final String CLEAR = "clear";
	private static final String KEY_ACTION = "action";
	
	private final long NO_SCHEDULED_SEND_TIME = -1;
	
	private final String LAST_ALARM_TIME = "lastalarmtime";
	private final String ALERT = "alertid";
	private final String MESSAGE = "message";
	private final String QUEUED_ALERT_IDS = "queuedids";
	private final String CLEARED_ALERT_IDS = "clearedids";
	private final String PREFERENCES_NAME = "mokimanagealarmmanagerpeferences";
	
	private static final long FIFTEEN_MINS_MILLIS = 1000 * 60 * 15;
	
	private String tenantHandle;
	private String deviceId;
	private static AlertManager instance;
	private static final Object instanceLock = new Object();
	private Context context;
	private SharedPreferences prefs;
	private long nextAlertSendTime = NO_SCHEDULED_SEND_TIME;
	
	/**
	 * The arguments are used only by the call that creates the instance. Later calls get the
	 * existing instance and ignore them.
	 */
	public static AlertManager instance(Context context,String tenantHandle,String deviceId){
		//create if null
		if(instance == null){
			synchronized (instanceLock){
				if(instance == null){
					instance = new AlertManager(context,tenantHandle,deviceId);
				}
			}
		}
		
		//return instance
		return instance;
	}
	
	/**
	 * send an array of alerts (will send a max of one every 15 mins) - this method is thread safe
	 * @param alertIds array of alert ids, must not be null or empty
	 */
	public void sendAlerts(String ... alertIds){
		// The public entry points and the background send all lock instanceLock, so changes to the
		// queue and reads of it for sending never interleave.
		synchronized(instanceLock){
			JSONObject[] alerts = buildAlerts(alertIds);
			queueAlerts(alerts);
			sendAlerts(context);
		}
	}
	
	/**
	 * clear an array of alerts (will send a max of one every 15 mins) - this method is thread safe
	 * @param alertIds array of alert ids to clear, must not be null or empty
	 */
	public void clearAlerts(String ... alertIds){
		synchronized(instanceLock){
			JSONObject[] alerts = buildAlerts(alertIds);
			// Removing an alert from the queue also records it in the cleared set, so the server
			// is told to clear it on the next allowed send.
			dequeueAlerts(alerts);
			sendAlerts(context);
		}
	}
	
	/**
	 * send an alert (will send a max of one every 15 mins) - this method is thread safe
	 * @param alertId the id of the alert to send, must not be null or empty
	 * @param optionalMessage optional message to send with alert
	 */
	public void sendAlert(String alertId,String optionalMessage){
		synchronized (instanceLock){
			JSONObject alert = buildAlert(alertId, optionalMessage);
			queueAlerts(alert);
			sendAlerts(context);
		}
	}
	
	//private constructor
	private AlertManager(Context context,String tenantHandle,String deviceId){
		//set the prefs
		this.prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		//set context
		this.context = context;
		
		//set tenantHandle + deviceId
		this.tenantHandle = tenantHandle;
		this.deviceId = deviceId;
	}
	
	private long lastAlarmTime() {
		return prefs.getLong(LAST_ALARM_TIME,0);
	}
	
	private void setLastAlarmTime(){
		prefs.edit().putLong(LAST_ALARM_TIME, System.currentTimeMillis()).apply();
	}
	
	/**
	 * The stored time defaults to 0, so the first call always passes. The gap must exceed 900000
	 * ms (15 * 60 * 1000); exactly 15 minutes is not enough.
	 */
	private boolean canSendAlert(){
		long current = System.currentTimeMillis();
		long last = lastAlarmTime();
		long difference = current - last;
		return difference > FIFTEEN_MINS_MILLIS;
	}
	
	private Set<String> dequeueAlerts(JSONObject ... alerts){
		//get saved alert ids
		Set<String> alertIds = new HashSet<String>(prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		Set<String> clearedA = new HashSet<String>(prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>()));
		
		// If an entry fails to parse, the loop stops, but the sets changed so far are still
		// written back below.
		try{
			for(int i = 0; i < alerts.length; i++){
				alertIds = removeQueuedAlerts(alertIds, i, alerts);
				clearedA = addClearAlert(clearedA, i, alerts);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(),e);
		}
		
		//put updated set back
		prefs.edit()
			.putStringSet(QUEUED_ALERT_IDS, alertIds)
			.putStringSet(CLEARED_ALERT_IDS, clearedA)
			.apply();
		
		return alertIds;
	}

	protected Set<String> addClearAlert(Set<String> clearedA, int i,
			JSONObject... alerts) throws JSONException {
		// An id that is already in the cleared set is not added again, so the first stored copy is
		// kept.
		boolean addAlert = true;
		for(String s : clearedA){
			JSONObject jo = new JSONObject(s);
			if(alerts[i].optString(ALERT).equals(jo.optString(ALERT))){
				addAlert = false;
				break;
			}
		}
		
		//add alert to cleared set
		if(addAlert){
			clearedA.add(alerts[i].toString());
		}
		return clearedA;
	}

	protected Set<String> removeQueuedAlerts(Set<String> alertIds, int i,
			JSONObject... alerts) throws JSONException {
		// Only the first entry with a matching id is removed. queueAlerts never stores two entries
		// with the same id.
		String removeAlert = null;
		for(String s : alertIds){
			JSONObject jo = new JSONObject(s);
			if(alerts[i].optString(ALERT).equals(jo.optString(ALERT))){
				removeAlert = s;
				break;
			}
		}
		
		//remove alert from queue
		if(removeAlert != null){
			alertIds.remove(removeAlert);
		}
		return alertIds;
	}
	
	private Set<String> queueAlerts(JSONObject ... alerts){
		//get saved alert ids
		Set<String> alertIds = new HashSet<String>(prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		
		try{
			for(int i = 0; i < alerts.length; i++){
				// If the id is already queued, the new alert is dropped, including any new
				// message, and the older entry stays.
				boolean addAlert = true;
				for(String s : alertIds){
					JSONObject jo = new JSONObject(s);
					if(alerts[i].optString(ALERT).equals(jo.optString(ALERT))){
						addAlert = false;
						break;
					}
				}
				
				//add alert to queue
				if(addAlert){
					alertIds.add(alerts[i].toString());
				}
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(),e);
		}
		
		//put updated set back
		prefs.edit().putStringSet(QUEUED_ALERT_IDS, alertIds).apply();
		
		return alertIds;
	}
	
	private JSONObject buildAlert(String id, String message){
		//alert to send
		JSONObject alert = new JSONObject();
		
		//set alert and message (message may be null)
		try {
			// putOpt skips null values, so a null id or message leaves that key out. optString
			// then returns "", and all alerts without an id match each other.
			alert.putOpt(ALERT, id);
			alert.putOpt(MESSAGE, message);
		} catch (Exception e) {
			Log.e(TAG,e.getLocalizedMessage(),e);
		} 
		
		//return alert
		return alert;
	}
	
	private JSONObject[] buildAlerts(String[] ids){
		JSONObject[] result = new JSONObject[ids.length];
		for(int i = 0; i < ids.length; i++){
			result[i] = buildAlert(ids[i],null);
		}	
		return result;
	}

	/**
	 * Passing null to putStringSet removes the key, so later reads get the empty default set.
	 */
	private void deleteQueuedAlerts() {
		//successfully sent, delete queue
		prefs.edit().putStringSet(QUEUED_ALERT_IDS, null).apply();
	}
	
	private void scheduleNextSendTime(){
		AlarmManager alarmManager =
				(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// Set the alarm here.
		Intent alarmIntent = new Intent(context, AlertManager.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new alarm
		// replaces any pending one.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		//next send time
		long next = lastAlarmTime() + FIFTEEN_MINS_MILLIS;

		//schedule next attempt
		alarmManager.set(AlarmManager.RTC_WAKEUP, next, pending);
	}
	
	private void cleanupAlertsAndSetTimes(){
		//set last time we sent an alert
		setLastAlarmTime();
		
		//delete queue
		deleteQueuedAlerts();	
		
		//log
		Log.i(TAG, "cleaning up");
	}
	
	/**
	 * With rem set, the result is {"action":"clear","alerts":[...]}; otherwise it is
	 * {"alerts":[...]}. An empty set gives an empty array.
	 */
	private JSONObject getAlertsSpecifyShouldClear(boolean rem) {
		//get alerts
		JSONObject result = new JSONObject();
		JSONArray alertsA = new JSONArray();
		try{
			Set<String> alertIds;
			if(rem){
				alertIds = prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>());
				result.put(KEY_ACTION, CLEAR);
			}else{
				alertIds = prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>());
			}
			
			//create a JSON representation
			for(String s : alertIds){
				alertsA.put(new JSONObject(s));
			}
			
			//put in result
			result.put(KEY_ALERTS, alertsA);
		}catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
		return result;
	}
	
	//receiver for when the alarm is woken up
	public void onReceive(Context context,Intent intent){
		// Resetting this marker lets the send below schedule a new alarm if the window is still
		// closed.
		nextAlertSendTime = NO_SCHEDULED_SEND_TIME;
		sendAlerts(context);
	}
	
	//send alerts
	private void sendAlerts(final Context context) {		
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void ... params) {
				synchronized(instanceLock){

					//check if we can send alert
					if(canSendAlert()){	
						
						//get alerts
						JSONObject result = getAlertsSpecifyShouldClear(false);
						
						//send alerts
						if(HttpAlertsService.postAlerts(result, context,tenantHandle,deviceId)){
							//remove queues, set next send times
							cleanupAlertsAndSetTimes();
						}
						//get alerts
						result = getAlertsSpecifyShouldClear(true);
						//send alerts; once the server has them, the cleared set is emptied
						if(HttpAlertsService.postAlerts(result, context,tenantHandle,deviceId)){
							prefs.edit().putStringSet(CLEARED_ALERT_IDS, null).apply();
						}
					} 
					//can't send alerts yet
					else if(nextAlertSendTime == NO_SCHEDULED_SEND_TIME){
						try{
							//schedule a later attempt
							scheduleNextSendTime();
						}catch(Exception e){
							//scheduling failures are ignored
						}
					}
				}
				return null;
			}
		}.execute();
	}
}
