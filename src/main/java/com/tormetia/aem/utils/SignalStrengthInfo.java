/*
 * Keeps the latest cellular signal level for the process. The single instance registers a
 * PhoneStateListener when it is created, every callback overwrites the static strength, and
 * getCurrentSignalStrength returns it. The value is -1 until the first callback or after GSM
 * reports 99; otherwise it is a whole level from 0 to 4. The listener is unregistered in finalize.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SignalStrengthInfo {
    /**
     * Static, so the value belongs to the class rather than the instance and is written from the
     * listener callback. Readers see the last value written.
     */
    private static float strength = -1;

    private static SignalStrengthInfo instance;
    private static Object lock = new Object();
    /**
     * The first check skips the lock once the instance exists. The second check, under the lock,
     * keeps two first callers from each creating an instance. Only the first caller's context is
     * used.
     */
    public static SignalStrengthInfo getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {

            if (instance == null) {
                instance = new SignalStrengthInfo(context);
            }

            return instance;
        }
    }

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;
    private SignalStrengthInfo(Context context) {


        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                if (signalStrength.isGsm()) {
                    int gsmSignalStrength = signalStrength.getGsmSignalStrength();

                    if (gsmSignalStrength == 99) {
                        Log.i("SignalStrengthInfo", "GSM unknown undetectable");
                        strength = -1;
                    } else {
                        // For example, GSM 20 gives 20/31*100 = 64.5, then 64.5/25 = 2.58, which
                        // rounds up to 3. A value of 31 gives 4, and 0 gives 0.
                        strength = gsmSignalStrength / 31.0f * 100.0f;
                        // Whole levels 0 to 4, as for CDMA and EVDO: any signal gives at least 1.
                        strength = (float) Math.ceil(strength / 25.0f);
                    }

                } else {
                    int evdoSnr = signalStrength.getEvdoSnr();
                    int cdmaDbem = signalStrength.getCdmaDbm();
                    int cdmaEcio = signalStrength.getCdmaEcio();

                    int levelCdmaDbem = 0;
                    int levelCdmaEcio = 0;
                    int overallLevel = 0;
                    // An EVDO SNR of -1 selects the CDMA branch; any other value is read as EVDO.
                    if (evdoSnr == -1) {
                        // CDMA Network
                        if (cdmaDbem >= -75) {
                            levelCdmaDbem = 4;
                        } else if (cdmaDbem >= -85) {
                            levelCdmaDbem = 3;
                        } else if (cdmaDbem >= -95) {
                            levelCdmaDbem = 2;
                        } else if (cdmaDbem >= -100) {
                            levelCdmaDbem = 1;
                        } else {
                            levelCdmaDbem = 0;
                        }

                        if (cdmaEcio >= -90) {
                            levelCdmaEcio = 4;
                        } else if (cdmaEcio >= -110) {
                            levelCdmaEcio = 3;
                        } else if (cdmaEcio >= -130) {
                            levelCdmaEcio = 2;
                        } else if (cdmaEcio >= -150) {
                            levelCdmaEcio = 1;
                        } else {
                            levelCdmaEcio = 0;
                        }
                        // The weaker of the two measures decides. For example, -80 dBm gives 3 and
                        // Ec/Io -120 gives 2, so the level is 2.
                        overallLevel =  ( levelCdmaDbem < levelCdmaEcio ) ? levelCdmaDbem : levelCdmaEcio;
                    } else {
                        // EVDO Network
                        switch (evdoSnr) {
                            case  8:
                            case  7: overallLevel = 4; break;
                            case  6:
                            case  5: overallLevel = 3; break;
                            case  4:
                            case  3: overallLevel = 2; break;
                            case  2:
                            case  1: overallLevel = 1; break;
                            default: overallLevel = 0;break;
                        }
                    }
                    strength = overallLevel;
                }
            }
        };
        // Listening starts as soon as the instance is built, so the level begins updating from the
        // first getInstance call.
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
