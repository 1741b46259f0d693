/*
 * A Gson-filled server reply. hasStatus tests the status string, and getUploadData gives each
 * file's URL and auth value; it is null when the reply has none.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A server reply: its status and, for upload requests, where to upload each file.
 */
public class ServiceResponse {

	@Expose
	private String status;
	@Expose
	private List<UploadData> uploadData;

	public boolean hasStatus(String expected) {
		// Calling equals on expected means a reply without a status gives false instead of
		// throwing. expected itself must not be null.
		return expected.equals(status);
	}

	public List<UploadData> getUploadData() {
		return uploadData;
	}

	public static class UploadData {
		@Expose
		private String url;
		@Expose
		private String auth;

		public String getUrl() {
			return url;
		}

		public String getAuth() {
			return auth;
		}
	}
}
