/*
 * Carries a command's UUID, status and optional error text, filled through setters. When Gson is
 * set to honour @Expose, only these annotated fields are written.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

/**
 * The acknowledgement of a command, posted back to the heartbeat endpoint.
 */
public class CommandAcknowledged {
	@Expose
	private String commandUUID;
	@Expose
	private String status;
	@Expose
	private String errorMessage;

	public void setCommandUUID(String commandUUID) {
		this.commandUUID = commandUUID;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
