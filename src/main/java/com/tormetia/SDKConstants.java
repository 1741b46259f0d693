package com.tormetia;

/**
 * This class contains SDK constants.
 */
public class SDKConstants {
	/**
	 * Current SDK version number.
	 */
	public final static String SDK_VERSION = "1.2.1";
}
