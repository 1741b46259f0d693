/*
 * Builds and sends one HTTP request with the Apache client. Params become a URL-encoded query
 * appended to the url, the method string picks the request class, headers are copied on, and a
 * body is attached only for POST, PUT and DELETE. The reply entity is read into a string through
 * MokiHttpService.convertStreamToString.
 */
package com.tormetia.appregistration.http;

import com.tormetia.http.MokiHttpService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Sends one request to the server with the shared thread safe client and returns the reply text,
 * error replies included. Throws only when no reply comes.
 */
public class HttpRequest {

	/**
	 * A DELETE that carries a body, as the unregister call sends the device with it.
	 */
	private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		/**
		 * Reports DELETE as the verb, while the entity-enclosing base class lets setEntity attach
		 * a body.
		 */
		public String getMethod() {
			return "DELETE";
		}
	}

	public static String sendRequest(String url, String method, HashMap<String, String> headers,
			HashMap<String, String> params, String body) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The first pair opens with ? and later ones join with &; e.g. params {a=1,
				// b=null} give ?a=1&b=, in HashMap order, which is not fixed.
				query.append(query.length() == 0 ? "?" : "&");
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		}

		HttpRequestBase request;
		// Names are matched exactly and case-sensitively; anything else, such as get or HEAD, is
		// sent as GET.
		if (method.equals("POST")) {
			request = new HttpPost();
		} else if (method.equals("PUT")) {
			request = new HttpPut();
		} else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody();
		} else {
			request = new HttpGet();
		}
		// Expects a url without a query part of its own, since the built text starts with ?; with
		// no params nothing is added.
		request.setURI(java.net.URI.create(url + query));

		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		// GET carries no entity, so a body given with GET is dropped.
		if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, "UTF-8"));
		}

		HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(request);
		HttpEntity entity = response.getEntity();
		// A reply without an entity gives an empty string.
		return entity == null ? "" : MokiHttpService.convertStreamToString(entity.getContent());
	}
}
