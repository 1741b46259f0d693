/*
 * Turns the aemHeartbeatInterval setting into a heartbeat period in minutes, with a millisecond
 * variant.
 */
package com.tormetia.util;

import android.util.Log;

import com.tormetia.asm.MokiASM;

public class HeartBeatUtil {

    public static long getHeartBeatInterval() {

        long time = 60; // minutes

        MokiASM asm = MokiASM.sharedInstance();
        if (asm == null) {
            Log.e(HeartBeatUtil.class.getSimpleName(), "MokiASM was null when trying to obtain time from settings");
        } else {
            // A missing key reads as 0 and becomes 60, and -1 is returned unchanged. Values below
            // 15, such as 10 or -5, become 15, and a null MokiASM keeps 60.
            time = asm.getSettings().optJSONObject("Values").optLong("aemHeartbeatInterval");
            if(time == -1)
                return time;
            else if(time == 0)
                time = 60; // default 60 min
            else if(time < 15)
                time = 15;// minimum 15 min wait

        }

        Log.i("HeartBeatUtil", "heartbeat interval is " + time);
        return time;
    }

    public static long getHeartBeatIntervalAsMillis(){
        return getHeartBeatInterval() * 60 * 1000;
    }
}
