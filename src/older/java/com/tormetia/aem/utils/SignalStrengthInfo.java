/*
 * Keeps a process-wide reading of cellular signal quality as a level from 0 to 4, or -1 when the
 * radio reports the value as unknown. The single instance registers a PhoneStateListener with the
 * TelephonyManager when it is built. Each onSignalStrengthsChanged callback recomputes the static
 * strength field. getCurrentSignalStrength only reads that last value, so it returns -1 until the
 * first callback arrives.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalStrengthInfo {

	private static SignalStrengthInfo instance;
	private static Object lock = new Object();
	TelephonyManager telephonyManager;
	PhoneStateListener phoneStateListener;
	private static float strength = -1;

	public static SignalStrengthInfo getInstance(Context app){
		if (instance != null){
			return instance;
		}

		synchronized (lock) {
			if (instance == null){
				instance = new SignalStrengthInfo(app);
			}
			return instance;
		}
	}

	private SignalStrengthInfo(final Context app) {
		telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener(){
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				if (signalStrength.isGsm()) {
					int strengthInt = signalStrength.getGsmSignalStrength();
					if (strengthInt == 99){ // Don't know/unimplemented
						strength = -1;
					} else {
						strength = (float) strengthInt;
						// Example: a raw reading of 20 gives 20/31*100 ≈ 64.5, then 64.5/25 ≈
						// 2.58, rounded up to 3; a reading of 0 stays 0 and 31 becomes 4.
						strength /= 31; //raw range: 0-31
						strength *= 100; //percent value 0-100.
						// Whole levels 0-4, as for CDMA: any signal gives at least 1.
						strength = (float) Math.ceil(strength / 25);
					}
				} else { //CDMA
					int evdoRSSI = signalStrength.getEvdoSnr();
					int cdmaRSSI = signalStrength.getCdmaDbm();
					int cdmaECIO = signalStrength.getCdmaEcio();
					int lvl = 0;
					// An EVDO SNR of -1 means there is no EVDO reading, so the level comes from
					// CDMA dBm and Ec/Io instead. Each is graded 0 to 4 and the weaker grade wins:
					// for example, -80 dBm (grade 3) with an Ec/Io of -140 (grade 1) yields 1.
					if (evdoRSSI == -1) {
						int levelDbm = 0;
						int levelEcio = 0;
						if (cdmaRSSI >= -75) {
							levelDbm = 4;
						} else if (cdmaRSSI >= -85) {
							levelDbm = 3;
						} else if (cdmaRSSI >= -95) {
							levelDbm = 2;
						} else if (cdmaRSSI >= -100) {
							levelDbm = 1;
						}

						if (cdmaECIO >= -90) {
							levelEcio = 4;
						} else if (cdmaECIO >= -110) {
							levelEcio = 3;
						} else if (cdmaECIO >= -130) {
							levelEcio = 2;
						} else if (cdmaECIO >= -150) {
							levelEcio = 1;
						}

						lvl = (levelDbm < levelEcio ? levelDbm : levelEcio);
					} else {
						// SNR values 1 to 8 map in pairs to levels 1 to 4; any other value leaves
						// lvl at 0.
						if (evdoRSSI == 7 || evdoRSSI == 8) lvl = 4;
						else if (evdoRSSI == 5 || evdoRSSI == 6) lvl = 3;
						else if (evdoRSSI == 3 || evdoRSSI == 4) lvl = 2;
						else if (evdoRSSI == 1 || evdoRSSI == 2) lvl = 1;
					}
					strength = lvl;
				}
			}
		};
		startUpdates();
	}

	private void startUpdates() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	private void stopUpdates() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stopUpdates();
	}

	public float getCurrentSignalStrength() {
		return strength;
	}
}
