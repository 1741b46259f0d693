/*
 * Lazily builds one shared Apache HttpClient that uses a thread-safe connection manager, so
 * callers on any thread reuse the same client and its pooled connections.
 */
package com.tormetia.appregistration.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	
	/**
	 * This is built on the first call and never reset afterward.
	 */
	private static DefaultHttpClient client = null;

	/**
	 * Being synchronized stops two simultaneous first calls from each building a client.
	 */
	public static synchronized DefaultHttpClient getThreadSafeClient() {
		if(client == null){
			DefaultHttpClient defaultClient = new DefaultHttpClient();
			ClientConnectionManager mgr = defaultClient.getConnectionManager();
			HttpParams params = defaultClient.getParams();
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		}
		return client;
	}
}
