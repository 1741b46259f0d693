/*
 * Serializable holder for one command name and its UUID, with string constants for the command
 * names it can carry.
 */
package com.tormetia.aem.data.model;

import java.io.Serializable;

public class Command implements Serializable
{
	/**
	 * A fixed value lets serialized Command objects still be read after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -7340295432612061536L;

	public final static String PUSH = "push";
	public final static String PULL = "pull";
	public final static String PULL_STATS = "pull_stats";
	public final static String PUSH_STATS = "push_stats";
	public final static String SYNC_LOGS = "sync_logs";
	public static final String PUSH_SCREENSHOT = "push_screenshot";
	public static final String PUSH_LOCATION = "push_location";

	public final static String ERROR = "error";

	private String command;
	private String commandUUID;
	

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public String getCommandUUID()
	{
		return commandUUID;
	}

	public void setCommandUUID(String commandUUID)
	{
		this.commandUUID = commandUUID;
	}

}
