package com.tormetia.follow.me;

import android.view.MotionEvent;

import com.tormetia.follow.me.models.Coordinate;
import com.tormetia.follow.me.models.FollowMeSession;

/**
 * A singleton that passes touch events on to the active follow me session.
 */
public class FollowMeGestureDetector
{
    private static FollowMeGestureDetector instance;
    private static final Object Lock = new Object();
    private FollowMeSession session;

    private FollowMeGestureDetector()
    {
        session = FollowMeSession.sharedInstance();
    }

    /**
     * Used to acquire an instance of this class.
     *
     * @return An instance of this class.
     */
    public static FollowMeGestureDetector sharedInstance()
    {
        if (instance == null)
        {
            // Checked again inside the lock so a thread that waited on Lock uses the instance
            // already created.
            synchronized (Lock)
            {
                if (instance == null)
                {
                    instance = new FollowMeGestureDetector();
                }
            }
        }

        return instance;
    }

    /**
     * Called every time a new touch event occurs.
     *
     * @param motionEvent The touch event.
     */
    public boolean handleTouch(MotionEvent motionEvent)
    {
        // Touches outside an active session are ignored. Only down, up and move actions are
        // forwarded; other actions are dropped.
        if (session.sessionIsActive())
        {
            boolean newMovement = motionEvent.getAction() == MotionEvent.ACTION_DOWN;

            if (newMovement)
            {
                session.startGesture(new Coordinate(motionEvent.getX(), motionEvent.getY()));
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                session.endGesture(new Coordinate(motionEvent.getX(), motionEvent.getY()));
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                session.addCoordinate(new Coordinate(motionEvent.getX(), motionEvent.getY()));
            }
        }

        // Always false, so the touch is never consumed and other handlers still receive it.
        return false;
    }
}
