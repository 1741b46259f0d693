/*
 * Asks ConnectivityManager for the active network and reports whether it is connected or
 * connecting.
 */
package com.tormetia.appregistration.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network to reach the server with.
 */
public class Reachability {

	/**
	 * True when the active network is connected or connecting; the url is not contacted.
	 */
	public static boolean isOnline(Context context, String url) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call gives null, which counts as offline.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
}
