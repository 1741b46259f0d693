/*
 * Callback that receives a notification as JSON and reports whether it should be unregistered.
 */
package com.tormetia.appregistration.listener;

import org.json.JSONObject;

public interface NotificationListener {

	public void receivedNotification(JSONObject response);
	
	public boolean shouldRemoveListener();
}
