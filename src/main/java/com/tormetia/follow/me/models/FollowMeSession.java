/*
 * Runs one follow me session at a time as a lazily created singleton. startSession takes the
 * current activity's decor view and screen size, then queues a snapshot at once and every 5
 * seconds after that. Gesture callbacks add touch points and queue extra snapshots when a finger
 * goes down or up. Each snapshot is captured on the main thread and then posted from
 * BackgroundThreadQueue, one at a time in serial order. The session ends when the notification is
 * deleted, when the server reports it inactive, or through cancelSession. startSession must run
 * before the gesture and report methods, because they read screenSize.
 */
package com.tormetia.follow.me.models;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.follow.me.http.FollowMeHttpService;
import com.tormetia.manage.api.MokiManage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A singleton used to capture a screenshot and the current touches and post them to the device manager service.
 */
public class FollowMeSession
{
    /**
     * Registered on the activity in startSession and unregistered in
     * endSessionAndShouldTellService. A deleted notification ends an active session and tells the
     * service ENDED.
     */
    BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    if (sessionIsActive())
                    {
                        endSessionAndShouldTellService(true);
                    }
                }
            };

    public static final String FOLLOW_ME_NOTIFICATION_DELETED = "com.tormetia.follow.me.notification.deleted";
    /**
     * Shared with FollowMeDialog so that the notification it posts is the one cancelled here.
     */
    public static final int FOLLOW_ME_NOTIFICATION_ID = 83792387;
    /**
     * Used both as the timer's first delay and as its period.
     */
    private final int SNAP_SHOT_INTERVAL = 5000; // in milliseconds.
    /**
     * Set at start and at end, so a new session's first snapshot gets serial 1. The constructor
     * leaves it at 0.
     */
    private final int FIRST_SNAP_SHOT_SERIAL_NUMBER = 1;
    private final String TAG = "FollowMeSession";
    private final String STATUS_ENDED = "ENDED";
    private final String STATUS_DECLINED = "DECLINED";
    /**
     * volatile so that the unlocked null check in sharedInstance sees a fully built object.
     */
    private static volatile FollowMeSession instance;
    private static final Object Lock = new Object();
    /**
     * Points of the gesture in progress. Cleared when a gesture ends, when a custom report is made
     * and when the session ends.
     */
    private List<Coordinate> currentCoordinates;
    private boolean sessionIsActive = false;
    /**
     * null while no timer runs; cancelSnapshotTimer puts it back to null.
     */
    private Timer takeSnapshotTimer;
    /**
     * Serial number for the next posted snapshot. It is only increased inside the synchronized
     * block of queueSnapshot.
     */
    private int currentSerialNum = 0;
    private String sessionId;
    private View decoreView;
    /**
     * Drawing cache state saved before capture turns the cache on and off; it is restored when the
     * session ends.
     */
    private boolean cacheWasEnabled;
    private Coordinate screenSize;
    /**
     * Non-null only from startSession until the session ends; it is the context the receiver was
     * registered on.
     */
    private Context context;


    // private c'tor.
    private FollowMeSession()
    {
        // The timer thread copies it while the UI thread adds to it.
        currentCoordinates = Collections.synchronizedList(new ArrayList<Coordinate>());
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static FollowMeSession sharedInstance()
    {
        if (instance == null)
        {
            synchronized (Lock)
            {
                if (instance == null)
                {
                    instance = new FollowMeSession();
                }
            }
        }

        return instance;
    }

    /**
     * Saves the current activity's decor view and whether its drawing cache was on, turns the
     * cache off until a capture needs it, and records the view's width and height as the screen
     * size.
     */
    public void refreshDecoreView()
    {
        // save the top decore view.
        Activity activity = MokiManage.sharedInstance().getCurrentActivty();
        decoreView = activity.getWindow().getDecorView();

        // save current drawing cache state.
        cacheWasEnabled = decoreView.isDrawingCacheEnabled();

        // by default the cache is off. Unless the user has it on and it's on now.
        decoreView.setDrawingCacheEnabled(false);

        // calculate the screen size.
        screenSize = new Coordinate(decoreView.getWidth(), decoreView.getHeight());

        Log.i(TAG, "screen size is " + decoreView.getWidth() + ", " + decoreView.getHeight());
    }

    /**
     * Cancels the periodic timer, adds the touch-down point and queues a snapshot at once.
     * Restarting the timer puts the next periodic snapshot 5 seconds after this one.
     */
    public void startGesture(Coordinate coordinate)
    {
        Log.i(TAG, "starting gesture " + coordinate.getX() + ", " + coordinate.getY());

        if (sessionIsActive)
        {
            cancelSnapshotTimer();

            // add the coordinate.
            currentCoordinates.add(coordinate);

            // handle all the heavy work of creating a snapshot in a thread.
            queueSnapshot(new ArrayList<Coordinate>(currentCoordinates), new Coordinate(screenSize.getX().intValue(), screenSize.getY().intValue()));

            // start the timer.
            startSnapshotTimer();
        }
    }

    /**
     * coordinates and screen are copies made by the caller, so later changes on the UI thread do
     * not reach a queued snapshot.
     */
    private void queueSnapshot(final ArrayList<Coordinate> coordinates, final Coordinate screen)
    {
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                // One snapshot at a time: captures share the decor view's drawing cache, and the
                // server gets them in serial order.
                synchronized (FollowMeSession.this)
                {
                    SnapShot snapshot = new SnapShot();
                    // The view is drawn on the UI thread; this thread waits for the capture.
                    FutureTask<byte[]> capture = new FutureTask<byte[]>(new Callable<byte[]>()
                    {
                        @Override
                        public byte[] call()
                        {
                            return getImage();
                        }
                    });
                    // The main thread runs the capture, and get blocks this background thread
                    // until it finishes.
                    new Handler(Looper.getMainLooper()).post(capture);
                    byte[] image;
                    try
                    {
                        image = capture.get();
                    }
                    catch (Exception ex)
                    {
                        // An interrupt or a failure in getImage leaves an empty image, and the
                        // snapshot is then dropped.
                        image = new byte[0];
                    }

                    // A dropped snapshot uses no serial number, so posted snapshots stay numbered
                    // 1, 2, 3 and so on.
                    if (image.length > 0)
                    {
                        snapshot.setImage(image);
                        snapshot.setCoordinates(coordinates);
                        snapshot.setSerialNum(currentSerialNum);
                        snapshot.setScreenSize(screen);
                        currentSerialNum++;

                        Activity activity = MokiManage.sharedInstance().getCurrentActivty();
                        // Retries up to 5 times; END_SESSION comes back when the server answers
                        // with status 403.
                        String response = FollowMeHttpService.postSnapShotWithRetry(snapshot, activity, sessionId);

                        if (response.equals(FollowMeHttpService.END_SESSION))
                        {
                            // Ending touches the view, the timer and the receiver, so it is sent
                            // to the UI thread.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // false because the server already knows the session is over,
                                    // so no end request is sent.
                                    FollowMeSession.this.endSessionAndShouldTellService(false);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Must run on the UI thread; queueSnapshot posts it there. Returns an empty array when there
     * is no cache bitmap, when the copy was recycled or when compressing fails.
     */
    public byte[] getImage()
    {
        decoreView.setDrawingCacheEnabled(true);

        Bitmap bitmap = decoreView.getDrawingCache();
        byte[] imageBytes = new byte[0];

        if (bitmap != null)
        {
            // Copied before the cache is turned off, since turning it off frees the cache's own
            // bitmap.
            bitmap = bitmap.copy(bitmap.getConfig(), true);
            decoreView.setDrawingCacheEnabled(false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try
            {
                // recycled could be true because there could have been another bitmap
                // in memory from previous operations.
                if (bitmap.isRecycled() == false)
                {
                    // Quality 6 on the 0 to 100 scale gives small, lossy WEBP bytes.
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 6, baos);
                    imageBytes = baos.toByteArray();
                }
                else
                {
                    Log.i(TAG, "image is recycled");
                }
            }
            catch (Exception ex)
            {
                Log.d(TAG, ex.getMessage());
            }
            finally
            {
                // DO NOT REMOVE THIS. It makes sure we don't run out of memory.
                bitmap.recycle();

                try
                {
                    baos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        else
        {
            // Turned off on this path too, so the cache stays off between captures.
            decoreView.setDrawingCacheEnabled(false);
        }

        return imageBytes;
    }

    /**
     * Called from a gesture detector.
     * @param coordinate The coordinate.
     */
    public void addCoordinate(Coordinate coordinate)
    {
        Log.i(TAG, "add coordinate " + coordinate.getX() + ", " + coordinate.getY());

        if (sessionIsActive)
        {
            currentCoordinates.add(coordinate);
        }

    }

    /**
     * Ends the current gesture so that another snapshot can be posted.
     * @param coordinate The coordinate where the finger was lifted.
     */
    public void endGesture(Coordinate coordinate)
    {
        // Adds the lift-off point, queues a snapshot with the whole path, then clears the list for
        // the next gesture. For example, down at (10,20), a move to (30,40) and up at (50,60) post
        // those three points.
        Log.i(TAG, "ending gesture " + coordinate.getX() + ", " + coordinate.getY());

        if (sessionIsActive)
        {
            cancelSnapshotTimer();

            currentCoordinates.add(coordinate);

            queueSnapshot(new ArrayList<Coordinate>(currentCoordinates), new Coordinate(screenSize.getX().intValue(), screenSize.getY().intValue()));

            // end the gesture.
            currentCoordinates.clear();

            // start the timer.
            startSnapshotTimer();
        }
    }

    /**
     * Starts a follow me session.
     */
    public void startSession()
    {
        Log.i(TAG, "starting session id is " + sessionId);

        // The snapshot queued below is the first one and has serial 1.
        currentSerialNum = FIRST_SNAP_SHOT_SERIAL_NUMBER;
        sessionIsActive = true;

        // The same object must be used to unregister the receiver, so it is kept in a field.
        context = MokiManage.sharedInstance().getCurrentActivty();
        // register to be notified when the notification is deleted from the statusbar.
        context.registerReceiver(broadcastReceiver, new IntentFilter(FollowMeSession.FOLLOW_ME_NOTIFICATION_DELETED));

        // Must come before queueSnapshot, which reads screenSize.
        refreshDecoreView();

        queueSnapshot(new ArrayList<Coordinate>(currentCoordinates), new Coordinate(screenSize.getX().intValue(), screenSize.getY().intValue()));

        // start the timer.
        startSnapshotTimer();
    }

    /**
     * Ends the current session.
     */
    public void endSessionAndShouldTellService(boolean toldFromServer)
    {
        Log.i(TAG, "ending session call server is: " + toldFromServer);


        currentSerialNum = FIRST_SNAP_SHOT_SERIAL_NUMBER;
        sessionIsActive = false;

        // context is null after a first end, so a second end does not unregister again or cancel
        // the notification again.
        if (context != null)
        {
            context.unregisterReceiver(broadcastReceiver);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(FollowMeSession.FOLLOW_ME_NOTIFICATION_ID);
            context = null;
        }

        // Needs decoreView, which refreshDecoreView sets in startSession.
        decoreView.setDrawingCacheEnabled(cacheWasEnabled);

        cancelSnapshotTimer();

        currentCoordinates.clear();

        // true sends ENDED to the service; false sends nothing.
        if(toldFromServer)
        {
            sendEndSessionWithStatus(STATUS_ENDED);
        }
    }

    /**
     * Creates a new Timer on each call, so callers cancel the old one first.
     */
    private void startSnapshotTimer()
    {
        // create a timer to capture screen shots every X seconds.
        takeSnapshotTimer = new Timer();
        // Runs on the Timer's own thread and only queues work there.
        takeSnapshotTimer.scheduleAtFixedRate(new TakeSnapshotTimerTask(), SNAP_SHOT_INTERVAL, SNAP_SHOT_INTERVAL);
    }

    /**
     * cancel stops future runs, purge drops the cancelled tasks and null marks that no timer is
     * running, so repeated calls do nothing.
     */
    private void cancelSnapshotTimer()
    {
        if (takeSnapshotTimer != null)
        {
            takeSnapshotTimer.cancel();
            takeSnapshotTimer.purge();
            takeSnapshotTimer = null;
        }
    }

    /**
     * Cancels a follow me session.
     */
    public void cancelSession()
    {
        // Does not unregister the receiver, cancel the notification or clear coordinates; it only
        // stops snapshots and reports DECLINED.
        cancelSnapshotTimer();
        sessionIsActive = false;

        sendEndSessionWithStatus(STATUS_DECLINED);
    }

    public void setSessionId(String currentSessionId)
    {
        sessionId = currentSessionId;
    }

    private void sendEndSessionWithStatus(final String status)
    {
        // sessionId and the current activity are read when the queued task runs, not when it is
        // queued.
        BackgroundThreadQueue.sharedInstance().enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                FollowMeHttpService.endSession(MokiManage.sharedInstance().getCurrentActivty(), sessionId, status);
            }
        });
    }

    public boolean sessionIsActive()
    {
        return sessionIsActive;
    }

    /**
     * Replaces any recorded points with the given ones and queues one snapshot of them. For
     * example, points (1,2) and (3,4) post just those two. It does not check sessionIsActive, and
     * it needs screenSize from startSession.
     */
    public void reportCustomImplementation(Point[] points)
    {
        cancelSnapshotTimer();

        currentCoordinates.clear();
        // fill the currentCoordinates with the points.
        for (Point point : points)
        {
            currentCoordinates.add(new Coordinate(point.x, point.y));
        }

        queueSnapshot(new ArrayList<Coordinate>(currentCoordinates), new Coordinate(screenSize.getX().intValue(), screenSize.getY().intValue()));

        currentCoordinates.clear();

        startSnapshotTimer();
    }

    /**
     * Copying the synchronized list takes its lock, so a snapshot taken during a gesture gets a
     * consistent part of the path.
     */
    private class TakeSnapshotTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            queueSnapshot(new ArrayList<Coordinate>(currentCoordinates), new Coordinate(screenSize.getX().intValue(), screenSize.getY().intValue()));
        }
    }
}
