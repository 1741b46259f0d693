/*
 * Reads the Wi-Fi network the device is connected to and matches its SSID against the latest scan
 * results. From the match it reports either a 0–4 signal bucket or that access point's
 * capabilities string. Both methods strip surrounding quotes from the connected SSID before
 * comparing.
 */
package com.tormetia.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class ReportUtility {
	public static float getWifiSignalStrength(WifiManager wifiMan) {
		
		String currentNetworkSsid = wifiMan.getConnectionInfo().getSSID();
		
		if (currentNetworkSsid != null && currentNetworkSsid.length() > 1 && currentNetworkSsid.startsWith("\"") && currentNetworkSsid.endsWith("\""))
			currentNetworkSsid = currentNetworkSsid.substring(1, currentNetworkSsid.length()-1);
		
		Log.i("ReportUtility", "current network ssid: "+currentNetworkSsid);
		
		List<ScanResult> results = wifiMan.getScanResults();
		
		// Returned unchanged when the scan results are null or no result's SSID matches the
		// connected one.
		float rssi = -1;  // Default value
		
		if (results != null) {
			for (ScanResult result : results) {
				Log.i("ReportUtility", "current network ssid: "+currentNetworkSsid+", checking against: "+result.SSID);
				if (result.SSID.equals(currentNetworkSsid)) {
					
					// Strength comes from the live connection, not from the matched scan result,
					// so duplicate matches all yield the same value.
					int calculatedRssi = wifiMan.getConnectionInfo().getRssi();
					
					// Five levels, 0 to 4: the scan's level is the RSSI in dBm, not a count.
					int level = WifiManager.calculateSignalLevel(calculatedRssi, 5);
					
					int percentage = level * 100 / 4;
					
					
					Log.i("ReportUtility", "level = "+level+", difference is");
					
										
					// Maps the level back through a percentage: level 3 gives 3*100/4 = 75, hence
					// 3, so the result always equals the level.
					rssi = 0;
					if (percentage >= 100) rssi = 4;
					else if (percentage >= 75) rssi = 3;
					else if (percentage >= 50) rssi = 2;
					else if (percentage >= 25) rssi = 1;
				}
			}
		}
		
		return rssi;
	}
	
	public static String getWifiSecurityLevel(WifiManager wifiMan) {
		String currentNetworkSsid = wifiMan.getConnectionInfo().getSSID();
		
		// The connection info reports the SSID in quotes, scan results don't
		if (currentNetworkSsid != null && currentNetworkSsid.length() > 1 && currentNetworkSsid.startsWith("\"") && currentNetworkSsid.endsWith("\""))
			currentNetworkSsid = currentNetworkSsid.substring(1, currentNetworkSsid.length()-1);
		
		List<ScanResult> results = wifiMan.getScanResults();
		
		// Stays empty if nothing matches; with several matches, the last one's capabilities win.
		String securityLevel = "";  // Default value
		
		if (results != null) {
			for (ScanResult result : results) {
				if (result.SSID.equals(currentNetworkSsid))
					securityLevel = result.capabilities;
			}
		}
		
		return securityLevel;
	}
}
