/*
 * A serializable holder for a command name, a command identifier and a payload string. The public
 * constants supply fixed strings for command names.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Command implements Serializable 
{
	private static final long serialVersionUID = -7340295432612061536L;

	public static final String PUSH = "push";
	public static final String PULL = "pull";
	public static final String PULL_STATS = "pull_stats";
	public static final String PUSH_STATS = "push_stats";
	public static final String SYNC_LOGS = "sync_logs";	
	public static final String PUSH_SCREENSHOT = "push_screenshot";	
	public static final String PUSH_LOCATION = "push_location";
	public static final String ERROR = "error";
		
	@Expose
	private String command;	
	@Expose
	private String commandUUID;
	@Expose
	private String payload;
	
	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getCommandUUID() {
		return commandUUID;
	}
	
	public void setCommandUUID(String commandUUID) {
		this.commandUUID = commandUUID;
	}
	
	public String getPayload() {
		return payload;
	}
	
	public void setPayload(String payload) {
		this.payload = payload;
	}	
}
