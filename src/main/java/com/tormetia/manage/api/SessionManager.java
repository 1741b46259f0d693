/*
 * Tracks an in-memory session keyed by its start time and queues a log snapshot on each pause, new
 * session and session end. pause stores the current time as a string in the given preferences, and
 * resume starts a new session when that stamp is more than ten seconds old.
 */
package com.tormetia.manage.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;

public class SessionManager {
 // Constants
    public static final String SESSION_PAUSE_TIME = "SessionPauseTime";
    public static final int TEN_SECOND_MILLIS = 10000;

    //Variables
    private static long sessionStartTime;


    public static void resume(final Context context, SharedPreferences prefs){
        String pauseString = prefs.getString(SESSION_PAUSE_TIME, "-1");
        // With no stored stamp, the default -1 is always older than the cutoff, so the first
        // resume starts a session. A pause at 1,000 and a resume at 12,000 give 1,000 < 2,000,
        // which also starts a new session.
        long pauseTimeStamp = Long.parseLong(pauseString);
        long now = System.currentTimeMillis();
        if(pauseTimeStamp < (now - TEN_SECOND_MILLIS)){
            SessionManager.startNewSession(context);
        }
    }

    public static void pause(Context context, SharedPreferences prefs){
        prefs.edit().putString(SESSION_PAUSE_TIME, String.valueOf(System.currentTimeMillis())).commit();
        SessionManager.runSnapshot(context);
    }

    public static void startNewSession(Context context){
        sessionStartTime = System.currentTimeMillis();
        SessionManager.runSnapshot(context);
    }

    public static void endSession(Context context){
        SessionManager.runSnapshot(context);
    }

    /**
     * The session ID is the start time in milliseconds, and it is 0 until startNewSession runs in
     * this process.
     */
    public static long getSessionId(){
        return sessionStartTime;
    }

    private static void runSnapshot(final Context context){
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable() {

            @Override
            public void run() {
                LoggingService.storeLogAndDelete(context, true);

            }
        });
    }
}
