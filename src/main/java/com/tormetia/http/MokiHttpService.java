/*
 * Base class for services that call a REST backend over Apache HttpClient from Android. Subclasses
 * build URLs from a base URL, tenant-app id and API key held in one cached SharedPreferences file,
 * plus device identity from the cached Device. They then send GET, POST, PUT or PATCH requests
 * through streamForRequest. That method runs the request, rejects non-2xx statuses, and returns
 * the whole response body as an in-memory stream.
 */
package com.tormetia.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tormetia.appregistration.http.Reachability;
import com.tormetia.appregistration.model.Device;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("unchecked")
public abstract class MokiHttpService {

	protected static final String TENANT_APP_ID = "tenantAppId";
	protected static final String DEVICES = "devices";
	protected static final String TENANTS = "tenants";
	protected static final String TENANT_APPS = "tenantapps";
	protected static final String BASEURL = "baseurl";
	protected static final String BASE = "rest";
	protected static final String V1 = "v1";
	protected static final String API_TOKEN_KEY = "token";
	protected static final String X_MOKI_APP_KEY = "x-moki-AppKey";
	protected static final String MULTIPART_FORM_DATA = "multipart/form-data";
	protected static final String APPLICATION_JSON = "application/json";
	protected static final String CONTENT_TYPE = "Content-Type";
	protected static final String MOKIMANAGE = "mokimanage";
	protected static final String BAD_STATUS_CODE_MESSAGE = "response contained bad status code: ";
	protected static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	/**
	 * Cached on first use, so the Context passed on that first call decides which preferences file
	 * every later call reads.
	 */
	private static SharedPreferences sharedPreferences;
	protected static Device device;
	static final boolean log = true;

	/**
	 * Lazily fetches the shared Device once and then returns the same instance, whatever context
	 * later calls pass.
	 */
	protected Device getDevice(Context context) {
		if (device == null) {
			device = Device.sharedInstance(context);
		}
		return device;
	}

	protected static SharedPreferences getSharedPreferences(Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences(context.getPackageName() + MOKIMANAGE, Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}

	/**
	 * Each element is closed on its own: nulls are skipped, and an IOException from one is
	 * swallowed so the rest still get closed.
	 */
	public static void close(Closeable... closables) {
		for (int i = 0; i < closables.length; ++i) {
			try {
				Closeable c = closables[i];
				if (c != null)
					c.close();
			} catch (IOException ex) {
			}
		}
	}

	public static String getAPIKey(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Returns the empty string when no key has been stored.
		return prefs.getString("apiKey", "");
	}

	public static String convertStreamToString(InputStream is) {
		// The "\\A" delimiter matches only the start of input, so a single next() returns the
		// entire stream, and an empty stream yields "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		String value = s.hasNext() ? s.next() : "";
		s.close();
		return value;
	}

	/**
	 * Builds a PUT whose body is the raw bytes, sent as text/plain, with the given Authorization
	 * header value.
	 */
	protected static HttpPut getHttpPutForGoogleCloudStorage(String url, String auth, byte[] logsBytes) {
		HttpPut httpPut = new HttpPut(url);
		httpPut.setHeader("Authorization", auth);
		httpPut.setHeader("Content-Type", "text/plain");
		HttpEntity entity = new ByteArrayEntity(logsBytes);
		httpPut.setEntity(entity);
		return httpPut;
	}

	/**
	 * Adds "&filename=NAME" per entry without escaping, so the url must already carry a query; for
	 * example "u?x=1" with {"a","b"} becomes "u?x=1&filename=a&filename=b".
	 */
	protected static String appendFileNames(String url, String[] fileNames) {
		StringBuilder builder = new StringBuilder(url);
		for (int i = 0; i < fileNames.length; ++i) {
			builder.append("&filename=" + fileNames[i]);
		}
		return builder.toString();
	}

	/**
	 * Wraps the JSON array under the class's simple name plus "s"; for example, a list wrapped
	 * with Device.class gives {"Devices":[...]}.
	 */
	protected static String wrapModelList(List objects, Class klazz) {
		return "{\"" + klazz.getSimpleName() + "s\":" + gson.toJson(objects) + "}";
	}

	protected static InputStream postAndReturnStream(String url, String body) throws Exception {
		HttpPost postRequest = new HttpPost(url);
		HttpEntity putBody = new StringEntity(body);
		postRequest.setEntity(putBody);
		return streamForRequest(postRequest);
	}

	/**
	 * Headers are passed as name, value pairs, so the array length must be even or the i + 1 read
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected static InputStream postAndReturnStream(String url, String body, String... headers) throws Exception {
		Log.i("AEMHttpService", "compliance to url " + url);
		HttpPost postRequest = new HttpPost(url);
		HttpEntity putBody = new StringEntity(body);
		postRequest.setEntity(putBody);
		for (int i = 0; i < headers.length; i += 2) {
			Log.i("AEMHttpService", "with headers " + headers[i]);
			postRequest.addHeader(headers[i], headers[i + 1]);
		}
		Log.i("AEMHttpService", "and body " + body);
		return streamForRequest(postRequest);
	}

	/**
	 * Same as the String overload, but the caller supplies the entity, so its content type and
	 * encoding are left as given.
	 */
	protected static InputStream postAndReturnStream(String url, HttpEntity postBody, String... headers) throws Exception {
		Log.i("AEMHttpService", "compliance to url " + url);
		HttpPost postRequest = new HttpPost(url);
		postRequest.setEntity(postBody);
		for (int i = 0; i < headers.length; i += 2) {
			Log.i("AEMHttpService", "with headers " + headers[i]);
			postRequest.addHeader(headers[i], headers[i + 1]);
		}
		Log.i("AEMHttpService", "and body " + postBody);
		return streamForRequest(postRequest);
	}

	/**
	 * Headers follow the same even-length name, value layout as the POST and PUT variants.
	 */
	protected static InputStream patchAndReturnStream(String url, String body, String... headers) throws Exception {
		HttpPatch patchRequest = new HttpPatch(url);
		patchRequest.setEntity(new StringEntity(body));
		for (int i = 0; i < headers.length; i += 2) {
			patchRequest.addHeader(headers[i], headers[i + 1]);
		}
		return streamForRequest(patchRequest);
	}

	protected static InputStream putAndReturnStream(String url, HttpEntity putBody, String... headers) throws Exception {
		Log.i("AEMHttpService", "compliance to url " + url);
		HttpPut putRequest = new HttpPut(url);
		putRequest.setEntity(putBody);
		for (int i = 0; i < headers.length; i += 2) {
			Log.i("AEMHttpService", "with headers " + headers[i]);
			putRequest.addHeader(headers[i], headers[i + 1]);
		}
		Log.i("AEMHttpService", "and body " + putBody);
		return streamForRequest(putRequest);
	}

	protected static InputStream putAndReturnStream(String url, String body, String... headers) throws Exception {
		Log.i("AEMHttpService", "compliance to url " + url);
		HttpPut putRequest = new HttpPut(url);
		HttpEntity putBody = new StringEntity(body);
		putRequest.setEntity(putBody);
		for (int i = 0; i < headers.length; i += 2) {
			Log.i("AEMHttpService", "with headers " + headers[i]);
			putRequest.addHeader(headers[i], headers[i + 1]);
		}
		Log.i("AEMHttpService", "and body " + body);
		return streamForRequest(putRequest);
	}

	protected static InputStream putAndReturnStream(String url, String body) throws Exception {
		HttpPut putRequest = new HttpPut(url);
		HttpEntity putBody = new StringEntity(body);
		putRequest.setEntity(putBody);
		return streamForRequest(putRequest);
	}

	protected static InputStream getStream(String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);
		return streamForRequest(httpGet);
	}

	protected static InputStream getStream(String url, String... headers) throws Exception {
		Log.i("AEMHttpService", "compliance to url " + url);
		HttpGet httpGet = new HttpGet(url);
		for (int i = 0; i < headers.length; i += 2) {
			httpGet.addHeader(headers[i], headers[i + 1]);
		}
		return streamForRequest(httpGet);
	}

	/**
	 * A fresh client is created for each request, and no connection state is kept between calls.
	 */
	protected static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Runs the request, checks the status, then reads the body into a String, logs it, and closes
	 * the network stream. The caller gets a ByteArrayInputStream over that copy, so it never holds
	 * the live connection.
	 */
	protected static InputStream streamForRequest(HttpUriRequest request) throws IOException, ClientProtocolException, Exception {
		HttpClient client = getHttpClient();
		HttpResponse getResponse = client.execute(request);
		Header[] headers = request.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			Header header = headers[i];
			Log.i("MokiHttpService", "Header " + header.getName());
		}
		// The check comes before the entity is read, so on a non-2xx status the body is never
		// consumed.
		handleBadStatusCode(getResponse);
		final HttpEntity getResponseEntity = getResponse.getEntity();
		InputStream is = getResponseEntity.getContent();
		String s = convertStreamToString(is);
		Log.i("AEMHttpService", "response is " + s);
		close(is);
		is = new ByteArrayInputStream(s.getBytes());
		return is;
	}

	/**
	 * Accepts 200 to 299 inclusive; for example 204 passes, while 301 or 404 throw an Exception
	 * whose message ends with the code.
	 */
	protected static void handleBadStatusCode(HttpResponse getResponse) throws Exception {
		final int statusCode = getResponse.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode > 299) {
			throw new Exception(BAD_STATUS_CODE_MESSAGE + statusCode);
		}
	}

	protected static void handleReachability(String url, Context context) throws Exception {
		if (!Reachability.isOnline(context, url)) {
			throw new Exception(url + " is not reachable");
		}
	}

	protected static String getURLString(Context context, String endPoint, String... keyValuePairs) {
		StringBuilder sb = new StringBuilder();
		SharedPreferences prefs = getSharedPreferences(context);
		sb.append(prefs.getString(BASEURL, ""));
		sb.append(endPoint);
		sb.append(toQueryString(keyValuePairs));
		sb.append("&token=" + prefs.getString("apiKey", ""));
		return sb.toString();
	}

	/**
	 * Produces rest/v1/tenants/{tenantId}/tenantapps/{tenantAppId}/devices/{deviceId} followed by
	 * each extra endpoint segment, all appended to the stored base URL.
	 */
	protected static String getDeviceRestUrl(Context context, String... endpoints) {
		SharedPreferences prefs = getSharedPreferences(context);
		Device device = Device.sharedInstance(context);
		ArrayList<String> parts = new ArrayList<String>();
		String[] init = {BASE, V1, TENANTS, device.getTenantId(), TENANT_APPS, prefs.getString(TENANT_APP_ID, ""), DEVICES, Device.getDeviceId(context) };
		Collections.addAll(parts, init);
		Collections.addAll(parts, endpoints);
		// parts.toArray() is an Object[], so this resolves to the Object... overload of buildUrl.
		return buildUrl(prefs.getString(BASEURL, ""), parts.toArray());
	}

	protected static String getAnonRestUrl(Context context, String endpoint) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Anonymous form without tenant or device segments:
		// rest/v1/tenantapps/{tenantAppId}/{endpoint}.
		return buildUrl(prefs.getString(BASEURL, ""), BASE, V1, TENANT_APPS, prefs.getString(TENANT_APP_ID, ""), endpoint);
	}

	protected static String buildUrl(String baseUrl, String... parts) {
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		for (int i = 0; i < parts.length; ++i) {
			// appendPath encodes each part as one segment, so a "/" inside a part becomes %2F
			// rather than adding a level.
			builder.appendPath(parts[i]);
		}
		return builder.build().toString();
	}

	protected static String buildUrl(String baseUrl, Object... parts) {
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		for (int i = 0; i < parts.length; ++i) {
			// Each element must be a String, or the cast throws ClassCastException.
			builder.appendPath((String) parts[i]);
		}
		return builder.build().toString();
	}

	/**
	 * Expects key, value, key, value order with an even length. An odd count throws
	 * ArrayIndexOutOfBoundsException when the missing value is read. Keys are appended as given;
	 * only values are escaped.
	 */
	protected static String toQueryString(String... keyValuePairs) {
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		for (int i = 0; i < keyValuePairs.length; ++i) {
			sb.append(keyValuePairs[i]);
			sb.append("=");
			sb.append(escapeForQueryString(keyValuePairs[++i]));// advance to the
																// value of this
																// pair
			sb.append("&");
		}
		// Drops the trailing "&"; for example "a","1","b","2" gives "?a=1&b=2", while no pairs
		// leave just "?".
		return sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

	/**
	 * Uses form encoding, so a space becomes "+" and "&" becomes "%26"; if encoding fails, the
	 * input is returned unchanged.
	 */
	protected static String escapeForQueryString(String param) {
		try {
			param = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("AEMHttpService", e.getMessage(), e);
		}
		return param;
	}

}
