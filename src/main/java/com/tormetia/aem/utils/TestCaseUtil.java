/*
 * Keeps the server's compliance test cases in a static array shared by all callers.
 * scanMessagesNeedsInit reports when the array is missing or empty, initScanMessages fetches and
 * parses it, and buildReportJson scores a scan message against it, returning the results together
 * with the message.
 */
package com.tormetia.aem.utils;

import android.content.Context;

import com.tormetia.aem.http.AEMHttpService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the compliance test cases from the server and builds the report of a scan message
 * against them.
 */
public class TestCaseUtil {

	private static JSONArray testCases;

	public static boolean scanMessagesNeedsInit(Context context) {
		return testCases == null || testCases.length() == 0;
	}

	public static void initScanMessages(Context context) {
		try {
			// On malformed JSON only a log line is written, and the previous array stays, possibly
			// null.
			testCases = new JSONArray(AEMHttpService.getComplianceChecks(context));
		} catch (JSONException e) {
			android.util.Log.e("TestCaseUtil", "Could not read compliance checks");
		}
	}

	/**
	 * Each test case passes when the message holds its expected value under its key.
	 */
	public static JSONObject buildReportJson(Context context, JSONObject message) throws JSONException {
		JSONArray results = new JSONArray();
		for (int i = 0; testCases != null && i < testCases.length(); i++) {
			JSONObject testCase = testCases.getJSONObject(i);
			Object value = message.opt(testCase.optString("key"));
			JSONObject result = new JSONObject();
			result.put("id", testCase.opt("id"));
			result.put("title", testCase.opt("title"));
			// Both sides are compared as strings, so true and "true" match. For example, key
			// "rooted" with expected false passes for a message holding rooted:false. A missing
			// key fails, and with no test cases the results array is empty.
			result.put("passed", value != null && String.valueOf(value).equals(String.valueOf(testCase.opt("expected"))));
			results.put(result);
		}
		JSONObject report = new JSONObject();
		report.put("results", results);
		report.put("message", message);
		return report;
	}
}
