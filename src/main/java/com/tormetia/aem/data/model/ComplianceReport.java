/*
 * A read-only result filled from JSON: a compliant flag and the names of failed tests. The list is
 * null when the reply omits it.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The server's verdict on a posted compliance report.
 */
public class ComplianceReport {
	@Expose
	private boolean compliant;
	@Expose
	private List<String> failedTests;

	public boolean isCompliant() {
		return compliant;
	}

	public List<String> getFailedTests() {
		return failedTests;
	}
}
