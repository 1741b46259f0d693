/*
 * Holds one scan's security flags, Wi-Fi security level and peripherals. All of them are set once
 * by the constructor and read through getters, for example by ScanResults, which copies the flags.
 * Only @Expose fields take part when Gson is set to honour that annotation.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class SecurityInfo {
	@Expose private boolean rooted;
	/**
	 * The constructor always overwrites these defaults.
	 */
	@Expose private boolean discEncryptionEnabled = false;
	@Expose private boolean passwordEnabled = false;
	@Expose private boolean nonMarketAppsEnabled = false;
	@Expose private boolean usbDebuggingEnabled = false;
	@Expose private boolean nfcEnabled = false;
	@Expose private String wifiSecurityLevel;
	/**
	 * Package-private, so classes in this package can read or replace the list directly.
	 */
	@Expose ArrayList<Peripheral> peripherals;

	
	/**
	 * The arguments come in a different order from the fields, with peripherals before
	 * wifiSecurityLevel, so callers must follow this signature rather than the field order.
	 */
	public SecurityInfo(boolean rooted,
						boolean discEncryptionEnabled,
						boolean passwordEnabled,
						boolean nonMarketAppsEnabled,
						boolean usbDebugging,
						boolean nfcEnabled,
						ArrayList<Peripheral> peripherals,
						String wifiSecurityLevel){
		this.rooted = rooted;
		this.discEncryptionEnabled = discEncryptionEnabled;
		this.passwordEnabled = passwordEnabled;
		this.nonMarketAppsEnabled = nonMarketAppsEnabled;
		// The usbDebugging parameter is stored as usbDebuggingEnabled.
		this.usbDebuggingEnabled = usbDebugging;
		this.nfcEnabled = nfcEnabled;
		this.peripherals = peripherals;
		this.wifiSecurityLevel = wifiSecurityLevel;
	}

	public boolean isRooted(){
		return rooted;
	}

	public boolean isDiscEncryptionEnabled(){
		return discEncryptionEnabled;
	}

	public boolean isPasswordEnabled(){
		return passwordEnabled;
	}

	public boolean isNonMarketAppsEnabled(){
		return nonMarketAppsEnabled;
	}

	public boolean isUsbDebuggingEnabled(){
		return usbDebuggingEnabled;
	}

	public boolean isNfcEnabled(){
		return nfcEnabled;
	}

	/**
	 * Returns the list passed to the constructor, so changes made through either reference are
	 * shared.
	 */
	public ArrayList<Peripheral> getPeripherals(){
		return peripherals;
	}

	public String getWifiSecurityLevel(){
		return wifiSecurityLevel;
	}
}
