/*
 * Asks the user whether to start a follow me session. Confirming starts the shared
 * FollowMeSession, posts a status bar notification and dismisses the dialog; cancelling reports
 * the session as declined. The layout, the button ids and the notification icon are looked up by
 * name in the running app's package, so that package must define them. Deleting the notification
 * broadcasts FollowMeSession.FOLLOW_ME_NOTIFICATION_DELETED, and the session's receiver then ends
 * the session.
 */
package com.tormetia.follow.me;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tormetia.follow.me.models.FollowMeSession;

public class FollowMeDialog extends DialogFragment
{

    public static final String FOLLOW_ME_DIALOG_TAG = "follow_me_dialog_tag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Looked up by name at run time, not through R constants; getIdentifier returns 0 for a
        // name the package does not define.
        int followMeDialogId = getActivity().getResources().getIdentifier("follow_me_dialog", "layout", getActivity().getPackageName());
        int cancelId = getActivity().getResources().getIdentifier("cancel", "id", getActivity().getPackageName());
        int confirmId = getActivity().getResources().getIdentifier("confirm", "id", getActivity().getPackageName());

        View view = inflater.inflate(followMeDialogId, null);

        // watch for button clicks.
        Button confirm = (Button) view.findViewById(confirmId);
        Button cancel = (Button) view.findViewById(cancelId);
        // Captured here so the click listeners can use it after the fragment has been dismissed.
        final Context context = this.getActivity();

        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Must come before the notification: startSession registers the receiver that
                // listens for the notification's delete broadcast.
                FollowMeSession.sharedInstance().startSession();
                showFollowMeNotification(context);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The session sends a DECLINED status to the service on its background queue.
                FollowMeSession.sharedInstance().cancelSession();
                dismiss();
            }
        });

        // set title.
        getDialog().setTitle("Start Following You?");

        return view;
    }

    /**
     * Posts a notification with a fixed id. Removing it fires a broadcast, and the session's
     * receiver handles it by ending the session and telling the service ENDED.
     */
    private void showFollowMeNotification(Context context)
    {
        int notificationIcon = context.getResources().getIdentifier("follow_me_icon", "drawable", context.getPackageName());

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle("Following You");
        builder.setContentText("Your session is active. Delete this to end it.");
        builder.setSmallIcon(notificationIcon);
        builder.setAutoCancel(true);

        // add delete intent.
        String followMeNotificationDeletedAction = FollowMeSession.FOLLOW_ME_NOTIFICATION_DELETED;
        Intent saveFollowMeCaptureIntent = new Intent(followMeNotificationDeletedAction);
        // Uses request code 0 and no flags, so an equal intent gets back the same PendingIntent.
        PendingIntent saveFollowMeCapture = PendingIntent.getBroadcast(context, 0, saveFollowMeCaptureIntent, 0);
        builder.setDeleteIntent(saveFollowMeCapture);

        Notification notification = builder.getNotification();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The session cancels the notification by this same id when it ends.
        notificationManager.notify(FollowMeSession.FOLLOW_ME_NOTIFICATION_ID, notification);
    }
}
