/*
 * Copies the flags and Wi-Fi level of a SecurityInfo scan into a message tagged with the device
 * ID. osVersion is taken from Build.VERSION.RELEASE when the object is built. The scan's
 * peripherals are not copied; they must be passed through setPeripherals, or the field stays null.
 */
package com.tormetia.aem.data.model;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * The compliance scan message: the security values of a scan, with the device they came from.
 */
public class ScanResults {
	private String udid;
	private String osVersion = Build.VERSION.RELEASE;
	private boolean rooted;
	private boolean discEncryptionEnabled;
	private boolean passwordEnabled;
	private boolean nonMarketAppsEnabled;
	private boolean usbDebuggingEnabled;
	private boolean nfcEnabled;
	private String wifiSecurityLevel;
	private ArrayList<Peripheral> peripherals;

	public ScanResults(SecurityInfo scan, Context context) {
		udid = com.tormetia.appregistration.model.Device.getDeviceId(context);
		rooted = scan.isRooted();
		discEncryptionEnabled = scan.isDiscEncryptionEnabled();
		passwordEnabled = scan.isPasswordEnabled();
		nonMarketAppsEnabled = scan.isNonMarketAppsEnabled();
		usbDebuggingEnabled = scan.isUsbDebuggingEnabled();
		nfcEnabled = scan.isNfcEnabled();
		wifiSecurityLevel = scan.getWifiSecurityLevel();
	}

	public void setPeripherals(ArrayList<Peripheral> peripherals) {
		this.peripherals = peripherals;
	}
}
