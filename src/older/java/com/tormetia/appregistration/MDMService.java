/*
 * Talks to the management server with HTTP PUT requests, using a base URL read from package-scoped
 * shared preferences. addDevice enrolls the device and stores the returned API token. sendCommand
 * sends that token as a header to ask the server to notify the device. Status acknowledgements and
 * idle reports go to the manage endpoint. Any reply holding both an action and a CommandUUID is
 * passed to an MDMAction, so command handling can chain through further acknowledgements. sendIdle
 * relies on setAction having supplied that MDMAction first.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.model.Device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MDMService {
	private final String ENDPOINT_DEVICE_API = "/deviceapi/managedevice";
	private final String ENDPOINT_MANAGE = "/androidmanage";
	private final String ENDPOINT_ENROLL = "/androidenroll";
	
	private final String TAG = "MDMService";

	private final String VALUE_NOTIFY = "notify";
	private final String VALUE_ACTION = "action";
	private final String VALUE_QUERY_RESPONSE = "QueryResponses";
	
	private final String VALUE_TOKEN_ID = "tokenid";
	public static final String ACTION_QUERY_APPS = "query_app_list";
	public static final String ACTION_QUERY_MANAGED_APPS = "query_managed_app_list";

	private MDMAction action;
	
	private SharedPreferences sharedPrefs;	
	
	public MDMService(Context context) {		
		// The preferences file name is the package name with "mokimanage" appended; every endpoint
		// URL is built from its baseurl entry.
		sharedPrefs = context.getSharedPreferences(context.getPackageName() + "mokimanage",  Context.MODE_PRIVATE);	
	}

	// Add current device to MDM server
	public String addDevice(Device device, boolean checkout, Context ctx)
			throws Exception {
		Log.i(TAG, "addDevice checkout: " + checkout);
		JSONObject jResult = new JSONObject();
		jResult.put("messageType", "TokenUpdate");
	

		jResult.put("tenantid", device.getTenantId());			
		JSONObject data = device.getData();
		// Device data keys are copied to the top level after messageType and tenantid, so a data
		// key with either name replaces that value.
		Iterator<String> keys = data.keys();
		while  (keys.hasNext() ){
			String key = keys.next();
			jResult.put(key, data.get(key));
		}
		
		String url = getBaseUrl() + ENDPOINT_ENROLL;
		
		String body = jResult.toString();
		String response = HttpRequest.sendRequest(url, "PUT", null, null, body);
		Log.i(TAG, (checkout?"Check-out":"Check-in")+" Response: " + response);
		// A reply without an error key counts as success and returns an empty string; otherwise
		// the error text is returned. A reply that is not JSON throws to the caller.
		jResult = new JSONObject(response);
		if (!jResult.has("error")) {
			device.setApiToken(jResult.optString("token"));
			return "";
		}
		else 
			return jResult.getString("error");
	}

	/**
	 * getString throws if the device data lacks UDID. Extras are added after Status, so an extra
	 * named Status replaces it; CommandUUID is added only when non-null.
	 */
	private JSONObject buildPayload(Device device, String status,
			String cuuid, Map<String, Object> extras) throws Exception {
		JSONObject jo = new JSONObject();
		JSONObject deviceProps = device.getData();
		jo.put("UDID", deviceProps.getString("UDID"));
		jo.put("Status", status);
		
		if(extras != null) {
			for(String k : extras.keySet())			
				jo.put(k, extras.get(k));
		}
	
		if (cuuid != null)
			jo.put("CommandUUID", cuuid);
		
		return jo;

	}
	
	private Map<String, Object> getExtras(String mAction, Device device) throws Exception {
		Map<String, Object> extras = new HashMap<String, Object>();
		
		// Only query and query_ext attach the full device data under QueryResponses; every other
		// action sends an empty extras map.
		if(mAction.equals("query_ext") || mAction.equals("query")) {
			extras.put(VALUE_QUERY_RESPONSE, device.getData());
		}
		
		return extras;
	}

	public void sendActionAcknowledged(Context ctx, String mAction, String cuuid, String status) {
		try {
			Device device = Device.sharedInstance(ctx);
			Map<String,Object> extras = getExtras(mAction, device);
			String responseBody = sendStatusSync(device, status, cuuid, extras);
			Log.i(TAG, "Ack Response: " + responseBody);
			JSONObject jResult = new JSONObject(responseBody);
			String responseAction = jResult.optString("action");
			// For example, a reply {"action":"x","CommandUUID":"u"} is handed on as ("x", "u",
			// reply). If either value is empty, nothing more happens. The MDMAction is created on
			// first use.
			cuuid = jResult.optString("CommandUUID");
			if(!responseAction.equals("") && !cuuid.equals("")) {
				if(action == null) action = new MDMAction(this);
				action.handleActionMessage(ctx, responseAction, cuuid, jResult);
			}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
	}
	
	public boolean sendCommand(Device device, String msgAction){
		boolean success = false;
		// With no device or an empty token, the method returns false without making a request.
		if(device != null && device.getApiToken() != null && !device.getApiToken().equals("")){
			try {
				HashMap<String, String> headers = new HashMap<String, String>();				 
				headers.put(VALUE_TOKEN_ID, device.getApiToken());
				
				JSONObject payload = new JSONObject();
				payload.put(VALUE_ACTION, msgAction);
				payload.put(VALUE_NOTIFY, true);
				
				String url = getBaseUrl() + ENDPOINT_DEVICE_API;
				
				String body = HttpRequest.sendRequest(url, "PUT", null, headers, payload.toString());

				Log.i(TAG, "Command Response: " + body);
				JSONObject bodyJSON = new JSONObject(body);
				// Success requires a reply that parses as JSON and has no error key; any exception
				// is logged and yields false.
				if (!bodyJSON.has("error")) {
					success = true;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error sending command", ex);
			}
		}
		
		return success;
	}


	public void sendIdle(Context ctx) {
		try {

			String body = sendIdle(Device.sharedInstance(ctx));
			Log.i(TAG, "Idle Resp: " + body);
			JSONObject jResult = new JSONObject(body);

			String action = jResult.optString("action");
			String cuuid = jResult.optString("CommandUUID");
			if (!action.equals("") && !cuuid.equals("")) {
				this.action.handleActionMessage(ctx, action, cuuid, jResult);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String sendIdle(Device device) throws Exception {
		// With no CommandUUID and empty extras, the payload holds only UDID and Status "idle".
		return sendStatusSync(device, "idle", null, new HashMap<String,Object>());
	}

	private String sendStatusSync(Device device, String status, String cuuid,
			JSONObject payload) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// The status and cuuid parameters are not read here; the overload below has already put
		// them into payload.
		params.put("tenant", device.getTenantHandle());
		
		String url = getBaseUrl() + ENDPOINT_MANAGE;
		return HttpRequest.sendRequest(url, "PUT", null, params, payload
				.toString());
	}

	private String sendStatusSync(Device device, String status, String cuuid,
			Map<String, Object> extras) throws Exception {
		JSONObject payload = buildPayload(device, status, cuuid, extras);
		return sendStatusSync(device, status, cuuid, payload);
	}
	
	public void setAction(MDMAction action) {
		this.action = action;		
	}

	private String getBaseUrl() {	
		// Returns an empty string when no base URL has been stored, leaving only the endpoint
		// path.
		return sharedPrefs.getString("baseurl", "");
	}
	
}
