/*
 * Drives Follow Me through MokiManage on a Robolectric activity and reads the outcome from the
 * shadow NotificationManager and from requests logged by the ManagementServer. A single test runs
 * every stage on shared activity, manage and server fields, so each stage starts from the session
 * state the one before left. FollowMeSession and FollowMeGestureDetector are reached as shared
 * instances, so their state also carries from stage to stage.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tormetia.example.ExampleHost;
import com.tormetia.follow.me.FollowMeGestureDetector;
import com.tormetia.follow.me.models.FollowMeSession;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J47, J48, J49: a Follow Me session is offered, confirmed or declined, follows touches and
 * screens, and ends by call, by its notification, or by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {

    /**
     * Set at the start of the test and read by the helpers below, so no helper may run before that
     * setup.
     */
    private Activity activity;
    private MokiManage manage;
    private ManagementServer server;

    /**
     * Opens the dialog for sessionId, finds the fragment by its tag and clicks the view whose id
     * resource is named button (cancel or confirm here). settle runs before the lookup so the
     * dialog exists, and after the click so the answer's requests are logged.
     */
    private void offer(String sessionId, String button) {
        manage.openFollowMeDialog(activity, new Intent(MokiManage.FOLLOW_ME_INTENT).putExtra("sessionId", sessionId));
        ExampleHost.settle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("follow_me_dialog_tag");
        dialog.getView().findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName()))
                .performClick();
        ExampleHost.settle();
    }

    /**
     * The path is built from tenant 1001, the example tenant app id, this device's id and the
     * session id, so only one session's snapshot posts are counted.
     */
    private List<JSONObject> snapshots(String sessionId) throws Exception {
        return ServerLog.requests(server, "POST", "/rest/v1/tenants/1001/tenantapps/" + ExampleHost.TENANT_APP_ID
                + "/devices/" + com.tormetia.appregistration.model.Device.getDeviceId(activity) + "/followme/" + sessionId);
    }

    private int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    @Test
    public void sessionsStartFollowAndEnd() throws Exception {
        server = ExampleHost.startServer();
        manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's screen, which Android draws on its UI thread only.
        final List<Boolean> drawnOnUiThread = new ArrayList<>();
        activity.setContentView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Records whether each draw ran on the main looper; the asserts further down need
                // at least one true and no false.
                drawnOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        // J47: declined, then confirmed.
        offer("s-0", "cancel");
        assertTrue(ServerLog.last(server, "PUT", "/rest/v1/").getString("path").endsWith("/followme/s-0/DECLINED"));
        offer("s-1", "confirm");
        assertTrue(FollowMeSession.sharedInstance().sessionIsActive());
        // Confirming takes one snapshot at once and posts one notification; that snapshot is a
        // multipart body with an image part.
        assertEquals(1, snapshots("s-1").size());
        assertEquals(1, notifications());
        assertTrue(snapshots("s-1").get(0).getString("body").contains("name=\"image\""));

        // J48: a quick touch, custom points and a new screen are followed, each snapshot in order.
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp; their points, in order, are expected as one JSON
        // array spread over the next snapshot bodies.
        FollowMeGestureDetector.sharedInstance().handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        FollowMeGestureDetector.sharedInstance().handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
        FollowMeGestureDetector.sharedInstance().handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
        ExampleHost.settle();
        manage.reportFollowMeAction(activity, new Point(7, 8));
        ExampleHost.settle();
        manage.reportNewFollowMeActivity(Robolectric.buildActivity(Activity.class).setup().get());
        ExampleHost.settle();
        List<JSONObject> taken = snapshots("s-1");
        // Four snapshots by now: body 0 from confirming, bodies 1 and 2 holding the touch points
        // between them (so the two are joined before searching), and body 3 with the custom point.
        assertEquals(4, taken.size());
        String touches = taken.get(1).getString("body") + taken.get(2).getString("body");
        assertTrue(touches.contains("[{\"x\":10.0,\"y\":20.0},{\"x\":15.0,\"y\":25.0},{\"x\":30.0,\"y\":40.0}]"));
        // serialNum counts up from 1 in posting order, so the fourth snapshot, index 3, must carry
        // serialNum 4.
        for (int i = 0; i < taken.size(); i++) {
            assertTrue(taken.get(i).getString("body").contains("\"serialNum\":" + (i + 1)));
        }
        assertTrue(taken.get(3).getString("body").contains("{\"x\":7.0,\"y\":8.0}"));
        // Waits 5.5 s of real time so one tick of the periodic snapshot timer falls inside; after
        // settle the count goes from 4 to 5.
        Thread.sleep(5500);
        ExampleHost.settle();
        assertEquals("one more on the 5 s timer", 5, snapshots("s-1").size());
        assertTrue(drawnOnUiThread.contains(true));
        assertFalse("snapshots draw the screen on the UI thread", drawnOnUiThread.contains(false));

        // J49: ended by call.
        manage.endFollowMeSession();
        ExampleHost.settle();
        assertFalse(FollowMeSession.sharedInstance().sessionIsActive());
        assertTrue(ServerLog.last(server, "PUT", "/rest/v1/").getString("path").endsWith("/followme/s-1/ENDED"));
        assertEquals(0, notifications());

        // Ended by deleting the notification.
        offer("s-2", "confirm");
        // Sends the notification-deleted action directly, without touching the notification
        // itself.
        activity.sendBroadcast(new Intent(FollowMeSession.FOLLOW_ME_NOTIFICATION_DELETED));
        ExampleHost.settle();
        assertFalse(FollowMeSession.sharedInstance().sessionIsActive());
        assertTrue(ServerLog.last(server, "PUT", "/rest/v1/").getString("path").endsWith("/followme/s-2/ENDED"));

        // Ended by the server: the next snapshot is refused.
        offer("s-3", "confirm");
        // The server ends s-3 on its side. The client only learns of it when the next snapshot,
        // sent by reportFollowMeAction, is refused; after that the session is inactive and the
        // notification is gone.
        ServerLog.call(server, "POST", "/standin/followme/s-3/end", "{}");
        manage.reportFollowMeAction(activity, new Point(1, 1));
        ExampleHost.settle();
        assertFalse(FollowMeSession.sharedInstance().sessionIsActive());
        assertEquals(0, notifications());
        server.stop();
    }
}
